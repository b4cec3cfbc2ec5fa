package com.dorrito.reverb;

import java.io.IOException;
import java.nio.file.Files;

import reverbserver.StandInServer;

/** Starts a fresh stand-in server on a free loopback port and points ServerHandler at it. */
final class StandIn {
    static StandInServer start() throws IOException {
        StandInServer server = StandInServer.start(0, Files.createTempDirectory("server").toFile(), 0);
        ServerHandler.mServer = "http://127.0.0.1:" + server.port() + "/";
        ServerHandler.server = ServerHandler.mServer + "Server/Syn_music/Server/";
        ServerHandler.clients = ServerHandler.mServer + "Server/Syn_music/Files/Clients/";
        return server;
    }
}
