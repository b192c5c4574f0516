/*
 * Turns an audit text file into one of three report variants and its figures into display rows.
 * create reads the file and picks MiZipReport, ZipRamReport or HiReport from the system id in the
 * header, falling back to the file extension. It then loads the record text into the chosen report
 * before returning it. buildSummaryLines and buildPriceLines read values through the getters,
 * which the variants override with their own record fields, and format amounts by the
 * decimal-position preference. Subclass constructors must set context, because formatAmount and
 * several labels use it.
 */
package com.talnevex.android.hi.report;

import android.content.Context;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.protocol.CodeMatcher;
import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.hi.util.FileUtils;
import com.talnevex.android.hi.util.Logger;

import java.util.ArrayList;
import java.util.regex.Pattern;

import androidx.documentfile.provider.DocumentFile;

public abstract class SalesReport extends RecordParser {
    /* Members */

    protected Context context;
    /**
     * When false, the cumulative collected, return, fill and manual-load rows of the summary show
     * "N/A" instead of a figure; MiZipReport, and HiReport through it, set it true, while
     * ZipRamReport leaves it false.
     */
    protected boolean detailed = false;

    /* File parser "factory" */

    public static SalesReport create(Context c, DocumentFile fd) {
        // The header drives type detection only; the inner text is what gets searched for the ID7
        // name and later handed to loadFooter.
        String raw = FileUtils.readText(c, fd), header = extractAngleContent(raw), text = extractInnerText(raw);
        SalesReport result = null;
        int systemId = -1;
        String name = null;

        try {
            if (null != header) {
                // split takes a regular expression, where an unquoted "|" would match the empty
                // string and split between every character, so it is quoted to split on the
                // literal bar.
                String[] tokens = header.split(Pattern.quote("|"));

                // At least ten tokens are needed for tokens[9] to exist; a shorter header leaves
                // result null and falls through to the extension check.
                if (tokens.length > 9) {
                    systemId = Integer.parseInt(tokens[9]);

                    // Only system id 0 looks up a name, from field 6 of ID7; for any other id the
                    // name stays null and the matchers decide on the id alone.
                    if (0 == systemId)
                        name = RecordIndex.findField("ID7", 6, text);

                    // The checks run in this order and the first matcher that accepts wins, so an
                    // input accepted by several matchers becomes a MiZipReport before the others
                    // are tried.
                    if (CodeMatcher.isPlCode(systemId, name)) {
                        Logger.notice("Detected MiZip file");
                        result = new MiZipReport(c);
                    }
                    else if (CodeMatcher.isZCode(systemId, name)) {
                        Logger.notice("Detected ZIP+RAM file");
                        result = new ZipRamReport(c);
                    }
                    else if (CodeMatcher.isHiCode(systemId, name)) {
                        Logger.notice("Detected Hi file");
                        result = new HiReport(c);
                    }
                }
            }
        }
        catch (Exception e) {
            // noop
        }

        // A non-numeric tokens[9], or any other exception above, reaches here with result still
        // null, just as a missing or short header does.
        if(result == null) {
            try {
                String fileName = fd.getName();
                // For "audit.pcl" this gives "pcl"; with no dot lastIndexOf returns -1, so the
                // whole name is tested, and endsWith also accepts any extension merely ending in
                // "pcl".
                String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
                if(extension.endsWith("pcl")) {
                    result = new MiZipReport(c);
                }
            } catch(Exception e) {
                //noop
            }
        }

        // Only a detected report gets its records loaded; on failure null is returned, so callers
        // must check the result.
        if (null != result)
            result.loadFooter(text);
        else
            Logger.error("??? Invalid systemId " + systemId + " name " + name);

        return result;
    }

    /* Report line data model builders */

    public ArrayList<Record> buildSummaryLines(Context context) {
        ArrayList<Record> result = new ArrayList<>();
        Record record;

        // Rows form three sections, each opened by a flagged header record; time values run
        // consecutively from 1000 to 1027 in list order.
        record = new Record();
        record.flagged = true;
        record.first = context.getString(R.string.sezione_generale);
        record.time = 1000;
        result.add(record);

        record = new Record();
        record.first = context.getResources().getString(R.string.progressivo);
        record.second = getLabel();
        record.time = 1001;
        result.add(record);

        record = new Record();
        record.first = context.getResources().getString(R.string.id_dispositivo);
        record.second = getDeviceId();
        record.time = 1002;
        result.add(record);

        record = new Record();
        record.first = context.getResources().getString(R.string.statistic_audit_current_audit);
        record.second = getRangeText();
        record.time = 1003;
        result.add(record);

        record = new Record();
        record.first = context.getResources().getString(R.string.statistic_audit_previous_audit);
        record.second = getOtherRangeText();
        record.time = 1004;
        result.add(record);

        record = new Record();
        record.first = context.getResources().getString(R.string.progressivo_prelievo);
        // This row always shows "N/A", whatever the report variant.
        record.second = "N/A";
        record.time = 1005;
        result.add(record);

        record = new Record();
        record.flagged = true;
        record.first = context.getString(R.string.sezione_periodo);
        record.time = 1006;
        result.add(record);

        record = new Record();
        record.first = context.getResources().getString(R.string.venduto);
        // getPeriodSales adds the cash and non-cash getters, so a variant's non-cash override also
        // changes this total.
        record.second = formatAmount(getPeriodSales());
        record.time = 1007;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.venduto_contante);
        record.second = formatAmount(getPeriodCashSales());
        record.time = 1008;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.venduto_no_contante);
        record.second = formatAmount(getPeriodNonCashSales());
        record.time = 1009;
        result.add(record);

        record = new Record();
        record.first = context.getString(R.string.incasso_contante_no_contante);
        record.second = formatAmount(getPeriodCashCollected());
        record.time = 1010;
        result.add(record);

        record = new Record();
        record.first = context.getString(R.string.incassato_ricarica);
        record.second = formatAmount(getPeriodRechargeCollected());
        record.time = 1011;
        result.add(record);

        record = new Record();
        record.first = context.getString(R.string.incassato_vendita);
        record.second = formatAmount(getPeriodSalesCollected());
        record.time = 1012;
        result.add(record);

        record = new Record();
        record.first = context.getString(R.string.totale_reso_tubi);
        record.second = formatAmount(getPeriodTotalReturn());
        record.time = 1013;
        result.add(record);

        record = new Record();
        record.first = context.getString(R.string.totale_verso_tubi);
        record.second = formatAmount(getPeriodTotalFill());
        record.time = 1014;
        result.add(record);

        record = new Record();
        record.first = context.getString(R.string.reso_manualmente_tubi);
        record.second = formatAmount(getPeriodManualReturn());
        record.time = 1015;
        result.add(record);

        record = new Record();
        record.first = context.getString(R.string.caricato_manualmente_tubi);
        record.second = formatAmount(getPeriodManualLoad());
        record.time = 1016;
        result.add(record);

        record = new Record();
        record.flagged = true;
        record.first = context.getString(R.string.sezione_cumulato);
        record.time = 1017;
        result.add(record);

        record = new Record();
        record.first = context.getResources().getString(R.string.venduto);
        record.second = formatAmount(getCumulativeSales());
        record.time = 1018;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.venduto_contante);
        record.second = formatAmount(getCumulativeCashSales());
        record.time = 1019;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.venduto_no_contante);
        record.second = formatAmount(getCumulativeNonCashSales());
        record.time = 1020;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.incasso_contante_no_contante);
        // Each cumulative row from here on depends on detailed; without it only cumulative sales,
        // cash sales and non-cash sales show numbers.
        record.second = detailed ? formatAmount(getCumulativeCashCollected()) : "N/A";
        record.time = 1021;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.incassato_ricarica);
        record.second = detailed ? formatAmount(getCumulativeRechargeCollected()) : "N/A";
        record.time = 1022;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.incassato_vendita);
        record.second = detailed ? formatAmount(getCumulativeSalesCollected()) : "N/A";
        record.time = 1023;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.totale_reso_tubi);
        record.second = detailed ? formatAmount(getCumulativeTotalReturn()) : "N/A";
        record.time = 1024;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.totale_verso_tubi);
        record.second = detailed ? formatAmount(getCumulativeTotalFill()) : "N/A";
        record.time = 1025;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.reso_manualmente_tubi);
        record.second = detailed ? formatAmount(getCumulativeManualReturn()) : "N/A";
        record.time = 1026;
        result.add(record);

        record = new Record();
        record.first = this.context.getString(R.string.caricato_manualmente_tubi);
        record.second = detailed ? formatAmount(getCumulativeManualLoad()) : "N/A";
        record.time = 1027;
        result.add(record);

        return result;
    }

    public ArrayList<Record> buildPriceLines(Context c) {
        // LC1 entries carry the payment code in field 1 and the price in field 3; PC1, when
        // present, supplies price-line names in field 3.
        ArrayList<String[]> data = lookupList("LC1"), names = lookupList("PC1");
        int prev = -1, groups = 0, pl_count = 0;

        if (null != data) {
            // Counts runs of equal consecutive codes, so codes 0,0,0,1,1,1 give 2 groups, and a
            // code that reappears after another one counts as a new group.
            for (int i = 0; i < data.size(); i += 1) {
                int val = Integer.parseInt(data.get(i)[1]);

                if (prev != val) {
                    prev = val;
                    groups += 1;
                }
            }

            // Each group is taken to hold the same number of entries, for example 6 entries over 2
            // groups give 3 price lines; integer division drops any leftover entries.
            pl_count = data.size() / groups;
        }

        // With no LC1 data pl_count stays 0 and an empty list is returned.
        ArrayList<Record> result = new ArrayList<>();
        Record record;
        String pc_price_line = context.getString(R.string.pc_price_line);
        int time = 0;

        for (int i = 0; i < pl_count; i += 1) {
            record = new Record();
            record.flagged = true;
            // With names present, the second line is titled "2 - " plus its PC1 field 3; otherwise
            // the pc_price_line text is followed by the number.
            record.first = null != names ? i + 1 + " - " + names.get(i)[3]
                    : String.format("%s %d", pc_price_line, i + 1);

            // One counter numbers both headers and price rows, so 3 lines with 2 groups give 9
            // records timed 0 to 8.
            record.time =  time;
            result.add(record);
            ++time;

            for (int t = 0; t < groups; t += 1) {
                // The data is read group by group, with price line i of group t at index t *
                // pl_count + i; for i = 1 and t = 1 with pl_count 3 that is index 4.
                String[] slot = data.get(t * pl_count + i);
                int t_code = Integer.parseInt(slot[1]);

                record = new Record();
                record.first = getPaymentLabel(c, t_code);
                // The price is parsed as a float in the same raw units formatAmount divides down.
                record.second = formatAmount(Float.parseFloat(slot[3]));
                record.time =  time;
                result.add(record);
                ++time;
            }
        }

        return result;
    }

    /**
     * Maps payment codes to labels: 0 is cash, 1 to 3 are keys numbered 0 to 2, 4 is key 3 joined
     * with the e-wallet label, 8 is credit card, and any other code stays "N/A".
     */
    private String getPaymentLabel(Context c, int code) {
        String result = "N/A";

        switch (code) {
            case 0:
                result = c.getString(R.string.pc_table_cash);
                break;

            case 1:
                result = String.format(c.getString(R.string.pc_table_key_d), 0);
                break;

            case 2:
                result = String.format(c.getString(R.string.pc_table_key_d), 1);
                break;

            case 3:
                result = String.format(c.getString(R.string.pc_table_key_d), 2);
                break;

            case 4:
                result = String.format("%s / %s",
                        String.format(c.getString(R.string.pc_table_key_d), 3), c.getString(R.string.pc_table_ewallet) );
                break;

            case 8:
                result = c.getString(R.string.pc_table_credit_card);
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Divides a raw amount by ten to the number of decimal positions: 1234 shows as "1234" with 0,
     * "123.4" with 1, "12.34" with 2 and "1.234" with 3.
     */
    private String formatAmount(float val) {
        String result;
        // The preference is read on every call, so a change to it applies to the next rows built.
        AppPreferences preferences = new AppPreferences(context);
        int decimal_positions = preferences.getDecimalPositions();

        switch (decimal_positions) {
            case 0:
                // The cast truncates toward zero, so 12.9 shows as "12".
                result = String.format("%d", (int)val);
                break;
            case 1:
                result = String.format("%.01f", val / 10);
                break;
            case 3:
                result = String.format("%.03f", val / 1000);
                break;
            // Any preference other than 0, 1 or 3 falls back to two decimals; String.format uses
            // the default locale, so the separator may be a comma.
            default:
                result = String.format("%.02f", val / 100);
        }

        return result;
    }

    /* Report value getters */

    public String getDeviceId() {
        // Joins fields 1 and 6 of the ID1 record with " - ".
        String[] ID1 = lookup("ID1");
        return getField(ID1, 1) + " - " + getField(ID1, 6);
    }

    public abstract float getPeriodNonCashSales();
    public abstract float getPeriodCashCollected();

    /**
     * Cumulative sales are the sum of the cumulative cash and non-cash getters, so overriding
     * either changes this total.
     */
    public float getCumulativeSales() {
        return getCumulativeCashSales() + getCumulativeNonCashSales();
    }

    public abstract float getCumulativeNonCashSales();

    public float getPeriodSales() {
        return getPeriodCashSales() + getPeriodNonCashSales();
    }

    public float getPeriodManualLoad() {
        return lookupInt("CA10", 1);
    }

    /**
     * This and the other zero-returning cumulative getters are overridden by MiZipReport;
     * ZipRamReport inherits the zeros, but its summary shows "N/A" there because detailed is
     * false.
     */
    public float getCumulativeManualLoad() {
        return 0f;
    }

    /**
     * Cash sales use CA2 field 3 for the period and field 1 for the cumulative figure.
     */
    public float getPeriodCashSales() {
        return lookupInt("CA2", 3);
    }

    public float getCumulativeCashSales() {
        return lookupInt("CA2", 1);
    }

    public abstract float getPeriodRechargeCollected();

    public abstract float getPeriodSalesCollected();

    public float getCumulativeCashCollected() {
        return 0f;
    }

    public float getCumulativeRechargeCollected() {
        return 0f;
    }

    public float getCumulativeSalesCollected() {
        return 0f;
    }

    public float getCumulativeTotalReturn() {
        return 0f;
    }

    public float getCumulativeManualReturn() {
        return 0f;
    }

    public float getCumulativeTotalFill() {
        return 0f;
    }

    /**
     * ZipRamReport also adds this CA3 field 3 fill value into its period cash collected.
     */
    public float getPeriodTotalFill() {
        return lookupInt("CA3", 3);
    }

    public float getPeriodTotalReturn() {
        return lookupInt("CA4", 1);
    }

    public float getPeriodManualReturn() {
        return lookupInt("CA4", 2);
    }
}
