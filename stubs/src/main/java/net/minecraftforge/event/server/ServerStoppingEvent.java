// Stand-in for Forge's ServerStoppingEvent: the server is stopping.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
