/*
 * Plain holder of two shorts, a text, three code bytes and an extra short.
 */
package app.connection.protocol;

class Info {
    short first;
    short second;
    String text;

    byte firstCode;
    byte secondCode;
    byte thirdCode;
    short extraValue;
}
