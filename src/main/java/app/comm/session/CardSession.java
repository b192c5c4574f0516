/*
 * Gives one shared CommManager for card commands. Reads use zero start and pages, writes take the
 * current settings' select flag, and getResponse returns the latest read's body.
 */
package app.comm.session;

import app.comm.core.CommManager;
import app.connection.protocol.SerialProtocol;

public class CardSession extends CommManager {
    // 리스트 번호 (4바이트)
    public static final byte[] listNumbers;

    private static CardSession instance = null;

    static {
        byte[] numbers = SerialProtocol.LIST_NUMBERS;
        // Takes the first four LIST_NUMBERS, so that array must hold at least four entries.
        listNumbers = new byte[]{numbers[0], numbers[1], numbers[2], numbers[3]};
    }

    protected CardSession() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static CardSession getInstance() {
        if (instance == null) {
            instance = new CardSession();
        }

        return instance;
    }

    public void sendCommand(byte cardCommand) {
        sendRequest(cardCommand, (short) 0, (short) 0);
    }

    public void sendData(byte cardCommand, byte[] data) {
        // The select flag is read when sendData is called. The settings the job passes on are read
        // when it runs.
        sendWriteRequest(cardCommand, settings.isSelect(), data);
    }

    public byte[] getResponse() {
        return getLastResponse();
    }

}
