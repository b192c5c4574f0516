/*
 * Groups two int codes, a flags short, a ready flag and an Info. The constructor zeroes flags,
 * clears ready and creates an empty Info.
 */
package app.connection.protocol;

class Header {
    int securityCode;
    int passCode;
    short flags;
    boolean ready;
    Info info;

    Header(int securityCode, int passCode) {
        this.securityCode = securityCode;
        this.passCode = passCode;
        this.flags = 0x00;
        this.ready = false;
        this.info = new Info();
    }
}
