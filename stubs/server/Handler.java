/*
 * A plain stand-in for the game's server, which is not rebuilt here: one area's requests.
 */
package server;

/** Handles the request types it names; each must answer every type the client waits on. */
interface Handler {
    int[] types();

    /** body is the request text after the client's 6-char sender tag. */
    void handle(Session s, int type, String body);
}
