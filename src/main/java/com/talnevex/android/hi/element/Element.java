/*
 * Turns one '*'-separated line into an editable parameter and serves its display text, row layout,
 * validation and write-back. parse reads the leading tag, then the id, hex flags, value and title,
 * and then either a numeric range with a unit or a set of choice labels. getKind and getDigits
 * decode the flags, and the later methods branch on that kind and on choiceCount. setValue checks
 * a new value, writes it into source and can post a write command through sendWrite.
 */
package com.talnevex.android.hi.element;

import android.util.Log;

import com.talnevex.android.hi.protocol.events.CodedMessage;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

public class Element implements Serializable {
    /**
     * Parsed as hex from field 2 of "RP" lines. Bits 0 and 1 give getKind, and bits 4 to 19 give
     * getDigits.
     */
    private int flags;
    public long id;
    public String title;
    public String value;
    public String source;

    /**
     * Zero means a free value bounded by minValue and maxValue; any other count means value is an
     * index into choices.
     */
    public int choiceCount;
    public String[] choices;
    /**
     * For kind 2, maxValue instead holds the exact text length taken from getDigits.
     */
    public int minValue;
    public int maxValue;
    public String unit;
    public String fieldText;

    public boolean isReadParam = false;
    public boolean isRemote = false;
    public boolean isFirmware = false;

    /**
     * Every exception is caught, so missing or non-numeric fields return null, as does a line
     * without '*'. Example: "RP*12*52*HELLO*Name" gives id 12, flags 0x52 (kind 2, 5 digits),
     * value "HELLO" and title "Name".
     */
    public static Element parse(String data) {
        String[] elementData = data.split("\\*");
        if (elementData.length > 1) {
            try {
                Element element = new Element();
                element.source = data;

                switch (elementData[0]) {
                    case "RP":
                        element.isReadParam = true;
                        break;
                    case "RM":
                        element.isRemote = true;
                        break;
                    case "FW":
                        element.isFirmware = true;
                }
                if (element.isReadParam || element.isRemote) {
                    element.id = Integer.parseInt(elementData[1]);
                }

                if (element.isReadParam) {
                    element.flags = Integer.parseInt(elementData[2], 16);
                }

                if (element.isReadParam) {
                    element.title = elementData[4].trim();

                    if (element.getKind() == 2) {
                        element.value = elementData[3];
                        element.maxValue = element.getDigits();
                    } else {
                        element.value = elementData[3].trim();
                        // A count of 0 means fields 6 to 8 are min, max and unit, e.g.
                        // "*0*0*100*rpm". A count n means fields 6 to 5+n are labels, and "" fills
                        // any field that split dropped as a trailing empty.
                        element.choiceCount = Integer.parseInt(elementData[5]);
                        if (element.choiceCount == 0) {
                            element.minValue = Integer.parseInt(elementData[6]);
                            element.maxValue = Integer.parseInt(elementData[7]);
                            element.unit = elementData[8];
                        } else {
                            element.choices = new String[element.choiceCount];

                            for (int i = 0; i < element.choiceCount; i++) {
                                int choiceIdx = 6 + i;
                                if (choiceIdx < elementData.length) {
                                    element.choices[i] = elementData[choiceIdx].trim();
                                } else {
                                    element.choices[i] = "";
                                }
                            }
                        }
                    }
                } else if (element.isFirmware) {
                    // "FW" lines read only field 1, which goes into both value and fieldText.
                    element.value = elementData[1];
                    element.fieldText = elementData[1];
                } else {
                    // remote or unrecognized element
                    element.title = elementData[2].trim();
                }

                return element;
            } catch (Exception ignore) {
                // malformed line
            }
        }
        return null;
    }

    private int getBit(byte inputByte, int index) {
        return (inputByte >> index) & 1;
    }

    /**
     * Returns the two low bits of flags, e.g. 0x52 gives 2, which the rest of the class treats as
     * text.
     */
    public int getKind() {
        byte kindByte = (byte) (flags);
        int bitZero = getBit(kindByte, 0);
        int bitOne = getBit(kindByte, 1);

        if (bitOne == 0 && bitZero == 0) {
            return 0;
        }
        if (bitOne == 0 && bitZero == 1) {
            return 1;
        }
        if (bitOne == 1 && bitZero == 0) {
            return 2;
        }
        if (bitOne == 1 && bitZero == 1) {
            return 3;
        }

        return -1;
    }

    public String getTypeName() {
        int kind = getKind();
        if (kind == 0) {
            return "int";
        } else if (kind == 3) {
            return "char";
        } else if (kind == 2) {
            return "string";
        }
        return "long";
    }

    /**
     * Takes bits 4 to 19 of flags, e.g. 0x52 gives 5; a zero field reads as 16.
     */
    public int getDigits() {
        int digits = ((flags >> 4) & 0xFFFF);
        if (digits == 0) {
            digits = 16;
        }
        return digits;
    }

    /**
     * Kind 2 returns the text length. Other kinds return the decimal length of maxValue, e.g. 100
     * gives 3 and -5 gives 2.
     */
    public int getMaxLength() {
        if (getKind() == 2) {
            return maxValue;
        }
        return String.valueOf(maxValue).length();
    }

    private String selectedChoice() {
        int index = Integer.parseInt(value);
        return choices[index];
    }

    /**
     * One '*' per character the value may hold (getMaxLength): per digit of maxValue, e.g. 9999
     * gives "****", or per required character of a text (kind 2). It is shown in place of an
     * empty value.
     */
    private String maskValue() {
        String mask = "";
        for (int i = 0; i < getMaxLength(); i++) {
            mask += "*";
        }
        return mask;
    }

    private String displayValue() {
        return value.isEmpty() ? maskValue() : value;
    }

    public String getDisplayText() {
        switch (getKind()) {
            case 0:
            case 1:
            case 3:
                return choiceCount != 0 ? selectedChoice() : displayValue();
            case 2:
                return displayValue();
            default:
                return null;
        }
    }

    public int getIntValue() {
        return Integer.parseInt(value);
    }

    /**
     * Returns 3 for remote rows, 2 for two-choice numbers and 1 for other choice lists. Everything
     * else returns 0, including text elements whatever their choiceCount.
     */
    public int getViewType() {
        if (isRemote) {
            return 3;
        }
        if (getKind() != 2 && choiceCount != 0) {
            if (choiceCount == 2) {
                return 2;
            }
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * True only for a non-text value that parses to 1.
     */
    public boolean isChecked() {
        return getKind() != 2 && Integer.parseInt(value) == 1;
    }

    /**
     * Text needs exactly maxValue characters. Numbers must parse and lie within minValue..maxValue
     * inclusive, so 0..100 rejects "101". Two choices allow 0 or 1, more choices allow indexes
     * below choices.length, and a count of 1 always fails. Non-numeric input in the choice
     * branches throws NumberFormatException.
     */
    public boolean isValid(String input) {
        if (input != null && !input.isEmpty()) {
            if (choiceCount == 0) {
                if (getKind() == 2) {
                    return input.length() == maxValue;
                } else {
                    try {
                        int inputValue = Integer.parseInt(input);
                        return inputValue >= minValue && inputValue <= maxValue;
                    } catch (Exception exception) {
                        return false;
                    }
                }
            } else if (choiceCount == 2) {
                int choiceNum = Integer.parseInt(input);
                return choiceNum == 0 || choiceNum == 1;
            } else if (choiceCount > 2) {
                return (Integer.parseInt(input)) < choices.length;
            }
        }
        return false;
    }

    /**
     * Acts only on a non-null value that differs from the current one and passes isValid. Example:
     * source "RP*12*52*HELLO*Name" with "WORLD" becomes "RP*12*52*WORLD*Name*", because every
     * field is followed by '*'. Invalid values are only logged.
     */
    public boolean setValue(String newValue, int messageCode, boolean notify) {
        if (newValue != null && newValue.equals(value) == false) {
            if (isValid(newValue)) {
                value = newValue;

                // also need to update source value...
                String[] elementData = source.split("\\*");
                elementData[3] = value;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < elementData.length; i++) {
                    sb.append(elementData[i]).append("*");
                }
                source = sb.toString();

                if (notify) {
                    sendWrite(newValue, messageCode);
                }
                return true;
            } else {
                Log.e("ELEMENT", String.format("Wrong value %s for %d", newValue, id));
            }
        }
        return false;
    }

    /**
     * Pads id to five digits and prints flags in upper-case hex, so id 12, flags 0x52 and "WORLD"
     * give "WP*00012*52*WORLD*". The command is posted with messageCode on the default EventBus.
     */
    public void sendWrite(String newValue, int messageCode) {
        String commandString = String.format("WP*%05d*%X*%s*", id, flags, newValue);
        EventBus.getDefault().post(new CodedMessage(messageCode, commandString));
    }

    @Override
    public String toString() {
        return String.format("%s - %s\nTYPE %s - VALUE %s", id, title, getTypeName(), value);
    }
}
