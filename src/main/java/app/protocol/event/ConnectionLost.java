/*
 * Data-free event that ProgrammerLink posts on the EventBus when it judges the link lost.
 */
package app.protocol.event;

public class ConnectionLost {
}
