/*
 * Checks how `BreasyConfigCodec` compares a configuration file with the machine's own
 * configuration, and in what order it lists the writes. Both sides are parsed from text by the
 * same helper. The parameter rows are matched by id and sorted into three lists: only in the file,
 * only in the machine, and a different value. Menus and the firmware line do not count as
 * differences. `mergeLists` then puts the changed values ahead of the parameters the machine
 * lacks.
 */
package com.talnevex.android.hi.breasyconfiguration;

import static org.junit.Assert.assertEquals;

import com.talnevex.android.hi.element.Element;
import com.talnevex.android.hi.menu.TreeNode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BreasyConfigCodecTest {

    private static TreeNode<Element> parse(String... lines) {
        // Wraps the given lines between a root menu line and a trailing `<x.bco>` name line,
        // joined with CRLF like a stored .bco file.
        return BreasyConfigCodec.parseConfiguration("RM*000001*ROOT\r\n" + String.join("\r\n", lines) + "\r\n<x.bco>");
    }

    private static List<String> titles(List<TreeNode<Element>> nodes) {
        List<String> titles = new ArrayList<>();
        for (TreeNode<Element> node : nodes) {
            // Firmware nodes are shown by their value, because their title does not identify them.
            titles.add(node.getValue().isFirmware ? node.getValue().value : node.getValue().title);
        }
        return titles;
    }

    /**
     * A file against the machine's configuration: parameters only in the file, only in the
     * machine, and with another value are told apart by id; menus and the firmware revision are
     * no difference; the changed values are written before the parameters the machine lacks.
     */
    @Test
    public void aFileDiffersFromTheMachineInItsParametersOnlyAndChangesAreWrittenFirst() {
        TreeNode<Element> file = parse("1 RM*000020*Options", "1 RP*000010*0*7*Price*0*0*99*c",
                "1 RP*000011*0*3*Cups*0*0*9*n", "20 RP*000021*0*1*Sound*2*Off*On", "1 FW*HIPE017X02");
        TreeNode<Element> machine = parse("1 RM*000020*Settings", "1 RP*000010*0*5*Price*0*0*99*c",
                "20 RP*000021*0*1*Sound*2*Off*On", "20 RP*000022*0*0*Light*2*Off*On", "1 FW*HIPE018X00");

        // The file's Options menu and the machine's Settings menu differ, and so do the FW lines,
        // yet neither shows up in any list. Sound is equal on both sides, so it is absent too.
        ArrayList<TreeNode<Element>>[] diff = BreasyConfigCodec.diffConfigurations(file, machine);
        // Index 0 holds only-in-file rows (Cups), index 1 only-in-machine rows (Light), and index
        // 2 changed values (Price, 7 in the file against 5 on the machine).
        assertEquals(List.of("Cups"), titles(diff[0]));
        assertEquals(List.of("Light"), titles(diff[1]));
        assertEquals(List.of("Price"), titles(diff[2]));
        assertEquals(List.of("Price", "Cups"), titles(BreasyConfigCodec.mergeLists(diff[0], diff[2])));
    }
}
