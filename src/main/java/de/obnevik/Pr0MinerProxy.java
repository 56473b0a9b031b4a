/*
 * Loops forever; each pass starts a pool client and a local miner server on port 3333, then prints
 * a crash notice.
 */
package de.obnevik;

import de.obnevik.client.Pr0Client;
import de.obnevik.server.XMRServer;

public class Pr0MinerProxy {


    public static void main(String[] args) {
        while(true) {
            new Pr0Client();
            new XMRServer(3333);
            System.out.println("CRASHED!!!");
        }
    }
}
