/*
 * Reads fields from fixed character positions of a serial code. The first two characters give the
 * family, characters 2 and 3 give the model code, 4 to 6 give the model number, and 8 and 9 give
 * the revision. getModel combines the family, the code and, for PM, the revision. An empty code
 * gives NONE or -1 everywhere.
 */
package com.talnevex.android.hi.util;

public class MachineSerial {

    private String serialCode;

    public MachineSerial(String serialCode) {
        this.serialCode = serialCode;
    }

    public Family getFamily() {
        Family family = Family.NONE;
        // The family test is case-sensitive, while getModel upper-cases the code, so "hiPM…" gives
        // Family.NONE and Model.NONE.
        if (serialCode.isEmpty()) {
            family = Family.NONE;
        } else if (serialCode.startsWith("HI")) {
            family = Family.HI;
        }
        return family;
    }

    public int getModelNumber() {
        int modelNumber = -1;
        if (serialCode.isEmpty()) {
            modelNumber = -1;
        } else {
            // Characters 4 to 6 are parsed as an integer. "HIPM0127042" gives "012", which is 12.
            // A code shorter than 7 characters throws StringIndexOutOfBoundsException, and
            // non-digits throw NumberFormatException.
            modelNumber = Integer.parseInt(serialCode.substring(4, 7));
        }
        return modelNumber;
    }

    public int getRevision() {
        int revision = -1;
        if (serialCode.isEmpty()) {
            revision = -1;
        } else {
            // Characters 8 and 9 are parsed, so "HIPM0127042" gives "04", which is 4. The code
            // must be at least 10 characters long.
            revision = Integer.parseInt(serialCode.substring(8, 10));
        }
        return revision;
    }

    public Model getModel() {

        Model model = Model.NONE;

        if (serialCode.isEmpty()) {
            model = Model.NONE;
        } else if (getFamily() == Family.HI) {
            // Takes characters 2 and 3 after upper-casing. Codes not matched below leave model at
            // NONE.
            String modelStr = serialCode.toUpperCase().substring(2, 4);

            switch (modelStr) {
                case "CG":
                    model = Model.HI_CONNECT_GOLD;
                    break;
                case "PM":
                    // PM splits on revision: 0 to 49 gives HI_PLATINUM_MDB, and 50 to 99 gives
                    // HI_PLATINUM_MDB_STD. For example, "HIPM0127042" has revision 4 and gives
                    // HI_PLATINUM_MDB. A negative parse such as "-1" falls to NONE.
                    int revision = getRevision();
                    if (revision >= 0 && revision < 50) {
                        model = Model.HI_PLATINUM_MDB;
                    } else if (revision >= 50 && revision <= 99) {
                        model = Model.HI_PLATINUM_MDB_STD;
                    } else {
                        model = Model.NONE;
                    }
                    break;
                case "PE":
                    model = Model.HI_PLATINUM_EXE;
                    break;
                case "LD":
                    model = Model.HI_LOADER;
                    break;
                case "LM":
                    model = Model.HI_LIGHT;
                    break;
                case "SM":
                    model = Model.HI_SILVER_MDB;
                    break;
                case "GD":
                    model = Model.HI_GOLD;
                    break;
                case "FT":
                    model = Model.HI_FORMATTER;
                    break;
                case "PI":
                    model = Model.HI_PC_INTERFACE;
                    break;
            }
        }
        return model;
    }

    public enum Family {
        HI,
        NONE
    }

    public enum Model {
        HI_PLATINUM_EXE,
        HI_PLATINUM_MDB,
        HI_PLATINUM_MDB_STD,
        HI_LIGHT,
        HI_CONNECT_GOLD,
        HI_LOADER,
        HI_PC_INTERFACE,
        HI_FORMATTER,
        HI_SILVER_MDB,
        HI_GOLD,
        NONE
    }
}
