/*
 * Runs on its own thread: asks the MIDlet platform to open a fixed web address, prints a
 * ConnectionNotFoundException, then exits.
 */
package Main;

import javax.microedition.io.ConnectionNotFoundException;

import unnamed.MainMidlet;

final class LinkOpener extends Thread {
    LinkOpener(GameScreen screen) {
    }

    public final void run() {
        try {
            MainMidlet.instance.platformRequest("http://wap.portal.example/?from=game");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }

        MainMidlet.instance.exit();
    }
}
