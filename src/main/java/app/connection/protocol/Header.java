package app.connection.protocol;

class Header {
    int id;
    int size;
    short flags;
    boolean ready;
    Info info;

    /**
     * Starts with no flags, not ready, and a default Info.
     */
    Header(int id, int size) {
        this.id = id;
        this.size = size;
        this.flags = 0x00;
        this.ready = false;
        this.info = new Info();
    }
}
