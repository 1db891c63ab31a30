package unnamed;

/**
 * Shared steps of the board, duel and achievement tests (issue 15): the game's role logged in
 * into the city, and a second player (SocialDriver.Peer) standing in the same room.
 */
final class BoardPkDriver {
    private BoardPkDriver() {
    }

    /** Makes the account and role (through a peer), logs in with the game and enters the city. */
    static GameCanvas enterCity(String account, String role) throws Exception {
        final GameCanvas game = GameDriver.title();
        new SocialDriver.Peer(account, role, false).close();
        GameDriver.press(-5); // 登录: the server groups
        GameDriver.press(-5); // the first group: the login form
        ((TextInputField) game.assets.get(0)).setText(account);
        ((TextInputField) game.assets.get(1)).setText(account);
        GameDriver.press(-5);
        GameDriver.waitFor("the role list", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 6 && game.stateChanged;
            }
        });
        GameDriver.press(-5);
        GameDriver.waitFor("the city", new GameDriver.Condition() {
            public boolean holds() {
                CityScene city = game.loadingScreen;
                return game.stateCode == 100 && game.stateChanged && city != null && city.cityMap.background != null;
            }
        });
        return game;
    }

    /** A second player whose role enters the game's city room and stands at the game's hero. */
    static SocialDriver.Peer peerBeside(GameCanvas game, String account, String role) throws Exception {
        SocialDriver.Peer peer = new SocialDriver.Peer(account, role, true);
        PlayerData hero = game.mainScreen.player;
        peer.send(21, "1|" + hero.mapIndex + "|" + hero.roomIndex + "|" + hero.anchorX + "|" + (hero.anchorY + 2));
        peer.await(21);
        return peer;
    }
}
