/*
 * Reads, writes, compares and saves configuration trees as text. Each line is an element source.
 * Lines after the first are prefixed with the parent's id and a space, every line ends in CRLF,
 * and a saved file closes with a "<name>" tag. parseConfiguration and serializeConfiguration
 * convert between tree and text, diffConfigurations and formatChangeList compare two trees, and
 * saveConfigurationFile picks a folder and name from the firmware element's machine serial.
 */
package com.talnevex.android.hi.breasyconfiguration;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.element.Element;
import com.talnevex.android.hi.menu.TreeNode;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.MachineSerial;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BreasyConfigCodec {

    /**
     * Input must use CRLF and have at least the root line. A child's parent must be a remote
     * element already in the tree, since find searches only nodes attached so far. Example: a
     * middle line "5 X Y" adds child "X Y" under the remote node with id 5.
     */
    public static TreeNode<Element> parseConfiguration(String cfg) {
        String[] lines = cfg.split("\r\n");
        TreeNode<Element> root = new TreeNode<>(Element.parse(lines[0]));

        // The last line holds the file name tag, not an element
        for (int i = 1; i < (lines.length - 1); i++) {
            // Splits at the first space only, so the child source keeps its own spaces.
            String[] parts = lines[i].split(" ", 2);
            String parentSource = parts[0];
            String childSource = parts[1];
            // If no earlier remote node has that id, parentNode is null and addChild throws.
            TreeNode<Element> parentNode = root.find(node -> {
                    return (node.getValue().id == Long.parseLong(parentSource))
                         && (node.getValue().isRemote);
            });
            parentNode.addChild(new TreeNode<>(Element.parse(childSource)));
        }
        return root;
    }

    /**
     * Emits one CRLF-terminated line per node in flatten order, and the root line has no prefix.
     * parseConfiguration can read the result back as long as flatten lists parents before
     * children. The caller adds the "<name>" tag.
     */
    public static String serializeConfiguration(TreeNode<Element> root) {
        ArrayList<TreeNode<Element>> list = root.flatten();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            TreeNode<Element> node = list.get(i);
            String nodeSource = node.getParent() == null ? "" : node.getParent().getValue().id + " ";
            String elementSource = node.getValue().source;
            sb.append(nodeSource);
            sb.append(elementSource);
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Only nodes that are read parameters or firmware are compared; all others are first dropped
     * from both flattened lists. Nodes match by id alone, searched across the whole other tree.
     * Returns [deletions, additions, changes], in that order. Deletions are current ids absent
     * from newOne, and additions are new ids absent from current. Changes are current nodes whose
     * match in newOne is not firmware and has a different value. Example: id 7 with "3" in current
     * and "4" in newOne lands in changes as the current node.
     */
    public static ArrayList<TreeNode<Element>>[] diffConfigurations(TreeNode<Element> current, TreeNode<Element> newOne) {
        ArrayList<TreeNode<Element>> flattenCurrent = current.flatten();
        ArrayList<TreeNode<Element>> paramsCurrent = new ArrayList<>();
        ArrayList<TreeNode<Element>> deletions = new ArrayList<>();
        ArrayList<TreeNode<Element>> additions = new ArrayList<>();
        ArrayList<TreeNode<Element>> changes = new ArrayList<>();

        for (TreeNode<Element> node : flattenCurrent) {
            if ((!node.getValue().isReadParam) && (!node.getValue().isFirmware)) {
                paramsCurrent.add(node);
            }
        }
        for (TreeNode<Element> node : paramsCurrent) {
            flattenCurrent.remove(node);
        }

        for (int i = 0; i < flattenCurrent.size(); i++) {
            final int ii = i;
            TreeNode<Element> node = newOne.find(n -> {
                return n.getValue().id == flattenCurrent.get(ii).getValue().id;
            });
            if (node == null) {
                deletions.add(flattenCurrent.get(i));
            }
        }

        ArrayList<TreeNode<Element>> flattenNew = newOne.flatten();
        ArrayList<TreeNode<Element>> paramsNew = new ArrayList<>();
        for (TreeNode<Element> node : flattenNew) {
            if ((!node.getValue().isReadParam) && (!node.getValue().isFirmware)) {
                paramsNew.add(node);
            }
        }
        for (TreeNode<Element> node : paramsNew) {
            flattenNew.remove(node);
        }

        for (int i = 0; i < flattenNew.size(); i++) {
            final int ii = i;
            TreeNode<Element> node = current.find(n -> {
                return n.getValue().id == flattenNew.get(ii).getValue().id;
            });
            if (node == null) {
                additions.add(flattenNew.get(i));
            }
        }

        for (int i = 0; i < flattenCurrent.size(); i++) {
            final int ii = i;
            TreeNode<Element> node = newOne.find(n -> {
                return n.getValue().id == flattenCurrent.get(ii).getValue().id;
            });
            if ((node != null) && !(node.getValue().isFirmware)) {
                if (!node.getValue().value.equals(flattenCurrent.get(i).getValue().value)) {
                    changes.add(flattenCurrent.get(i));
                }
            }
        }
        ArrayList<TreeNode<Element>>[] preview = new ArrayList[3];
        preview[0] = deletions;
        preview[1] = additions;
        preview[2] = changes;
        return preview;
    }

    /**
     * Returns null for an empty list; otherwise it writes one "• parent - title" line per node, so
     * every node must have a parent.
     */
    public static String formatChangeList(ArrayList<TreeNode<Element>> changes) {
        if (changes.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < changes.size(); i++) {
            sb.append("\u2022 ");
            sb.append(changes.get(i).getParent().getValue().title);
            sb.append(" - ");
            sb.append(changes.get(i).getValue().title);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Takes the first firmware element found; for a tree with none, find gives null and this
     * throws.
     */
    public static MachineSerial getConfigType(TreeNode<Element> current) {
        Element e = current.find(n -> {
            return n.getValue().isFirmware;
        }).getValue();
        return new MachineSerial(e.fieldText);
    }

    /**
     * Keeps the text after the last '/'. With no '/', lastIndexOf gives -1 and the whole string is
     * returned; "a/b.bco" gives "b.bco".
     */
    public static String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * Additions come before samples, duplicates are kept, and firmware nodes are removed.
     */
    public static ArrayList<TreeNode<Element>> mergeLists(ArrayList<TreeNode<Element>> samples, ArrayList<TreeNode<Element>> additions) {
        ArrayList<TreeNode<Element>> firmwares = new ArrayList<>();
        ArrayList<TreeNode<Element>> merged = new ArrayList<>();
        merged.addAll(additions);
        merged.addAll(samples);
        for (TreeNode<Element> e : merged) {
            if (e.getValue().isFirmware) {
                firmwares.add(e);
            }
        }
        for (TreeNode<Element> e : firmwares) {
            merged.remove(e);
        }
        return merged;
    }

    public static void saveConfigurationFile(TreeNode<Element> root) {
        MachineSerial serial = getConfigType(root);
        DocumentFile folder;
        String prefix;
        // The two MDB models share a folder and differ only in prefix; any other model gets a null
        // folder and an empty prefix.
        switch (serial.getModel()) {
            case HI_LIGHT:
                folder = DocumentManager.getInstance().getBreasyLightFolder();
                prefix = "Hi!_LIGHT_";
                break;
            case HI_PLATINUM_EXE:
                folder = DocumentManager.getInstance().getBreasyExeFolder();
                prefix = "Hi!_EXE_";
                break;
            case HI_PLATINUM_MDB:
                folder = DocumentManager.getInstance().getBreasyMdbFolder();
                prefix = "Hi!_MDB_";
                break;
            case HI_PLATINUM_MDB_STD:
                folder = DocumentManager.getInstance().getBreasyMdbFolder();
                prefix = "Hi!_MDBS_";
                break;
            default:
                folder = null;
                prefix = "";
                break;
        }
        // The name is the prefix plus the local time as yyyyMMdd_HHmmss, with the extension
        // ".bco".
        String title = prefix + (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())).format(new Date());
        String fileName = title + ".bco";
        // The tag is appended without a trailing CRLF, so it is the last piece after splitting,
        // which parseConfiguration skips.
        String content = serializeConfiguration(root) + "<" + getFileName(fileName) + ">";
        DocumentManager.getInstance().writeBytes(folder, fileName, content.getBytes());
    }

}
