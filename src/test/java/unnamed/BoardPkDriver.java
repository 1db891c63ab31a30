package unnamed;

/** Shared step of the duel and achievement tests (issue 15): a second player beside the hero. */
final class BoardPkDriver {
    private BoardPkDriver() {
    }

    /** A raw-socket player (SocialDriver.Peer) whose role enters the game's city room at the hero. */
    static SocialDriver.Peer peerBeside(GameCanvas game, String account, String role) throws Exception {
        SocialDriver.Peer peer = new SocialDriver.Peer(account, role, true);
        PlayerData hero = game.mainScreen.player;
        peer.send(21, "1|" + hero.mapIndex + "|" + hero.roomIndex + "|" + hero.anchorX + "|" + (hero.anchorY + 2));
        peer.await(21);
        return peer;
    }
}
