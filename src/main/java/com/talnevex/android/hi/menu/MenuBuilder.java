/*
 * Builds the app's menu entries as fresh lists from location state, button-visibility settings and
 * preferences, and turns a byte code into an entry by searching those lists. A lazily created
 * single instance holds two pieces of state, the current and selected entries, and both are set by
 * looking codes up through findItem. The audit list is built from the current entry, so which
 * codes can be found depends on setCurrentItem having been called first with -15 or -16. Each
 * build reads the settings again, so an entry's visibility is fixed at the moment its list was
 * built.
 */
package com.talnevex.android.hi.menu;

import com.talnevex.android.hi.MainApp;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.hi.util.MenuVisibility;

import java.util.ArrayList;

/**
 * The single instance is created lazily on the first getInstance call.
 */
public class MenuBuilder {
    private static MenuBuilder instance;

    private MenuBuilder() {
    }

    /**
     * Creation uses a plain null check, and the instance is kept for the life of the class,
     * together with its current and selected entries.
     */
    public static MenuBuilder getInstance() {
        if (instance == null) {
            instance = new MenuBuilder();
        }
        return instance;
    }

    /**
     * Searches manager, audit, price cloning and main lists in that order, and the first match
     * wins. Every call rebuilds the lists, so visibility reflects the current preferences. Audit
     * codes are found only while currentItem is -15 or -16.
     */
    public MenuEntry findItem(byte code) {

        for (MenuEntry item : buildManagerItems()) {
            if (item.matchesCode(code)) {
                return item;
            }
        }

        // With currentItem null or holding any code other than -15 or -16, this loop sees an empty
        // list and the search falls through to price cloning.
        for (MenuEntry item : buildAuditItems()) {
            if (item.matchesCode(code)) {
                return item;
            }
        }

        for (MenuEntry item : buildPriceCloningItems()) {
            if (item.matchesCode(code)) {
                return item;
            }
        }

        for (MenuEntry item : buildMainMenu()) {
            if (item.matchesCode(code)) {
                return item;
            }
        }
        // A code found in no list gives null here, and the setters store that null.
        return null;
    }

    /**
     * Codes -31 to -28 map to itemIds 901 to 904 in order. Only Setup also depends on the location
     * being active; the other three follow just their own button setting.
     */
    public ArrayList<MenuEntry> buildMainMenu() {
        ArrayList<MenuEntry> list = new ArrayList<>();

        MenuEntry breasySetup = new MenuEntry((byte) -31);
        breasySetup.itemId = 901L;
        breasySetup.title = "Setup";
        breasySetup.iconRes = R.drawable.detail_04_setup;
        // Shown only when the location is active and the button setting allows it.
        breasySetup.visible = LocationRepository.getInstance().isActive() && MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_SETUP_BUTTON);
        list.add(breasySetup);

        // Opens a saved configuration file in the section editor, offline.
        MenuEntry breasyEdit = new MenuEntry((byte) -30);
        breasyEdit.itemId = 902L;
        breasyEdit.title = "Edit";
        breasyEdit.iconRes = R.drawable.detail_10_breasy;
        breasyEdit.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_EDIT_BUTTON);
        list.add(breasyEdit);

        MenuEntry breasyImport = new MenuEntry((byte) -29);
        breasyImport.itemId = 903L;
        // Import and Export take their titles from string resources through the application
        // instance, while Setup and Edit use fixed text.
        breasyImport.title = MainApp.getInstance().getString(R.string.db_import);
        breasyImport.iconRes = R.drawable.detail_import;
        breasyImport.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_IMPORT_BUTTON);
        list.add(breasyImport);

        MenuEntry breasyExport = new MenuEntry((byte) -28);
        breasyExport.itemId = 904L;
        breasyExport.title = MainApp.getInstance().getString(R.string.db_export);
        breasyExport.iconRes = R.drawable.detail_export;
        breasyExport.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_EXPORT_BUTTON);
        list.add(breasyExport);

        return list;
    }

    /**
     * A state of 0 means visibility falls back to the button settings. D.A., MiZiP, Bridge and
     * BlueRed Manager are returned.
     */
    public ArrayList<MenuEntry> buildManagerItems() {
        ArrayList<MenuEntry> list = new ArrayList<MenuEntry>();

        // The state is read once, so all four entries are judged against the same value even if
        // the repository changes during the build.
        byte stateCode = LocationRepository.getInstance().getState();

        MenuEntry da = new MenuEntry((byte) -16);
        da.itemId = 100;
        da.title = "D.A.";
        da.iconRes = R.drawable.detail_09_da;
        // With state 0 no rule runs and D.A. keeps MenuEntry's default visibility, since D.A. has
        // no button setting to fall back on.
        if (stateCode != 0) {
            da.visible = (stateCode != 66);
        }
        list.add(da);

        MenuEntry manager = new MenuEntry((byte) -15);
        manager.itemId = 101L;
        manager.title = "MiZiP";
        manager.iconRes = R.drawable.hi_manager;
        // Any nonzero state decides visibility on its own, ignoring SHOW_MANAGER_BUTTON.
        if (stateCode != 0) {
            // For example, state 66 hides MiZiP and D.A. and shows Bridge, while a state such as 5
            // shows MiZiP and D.A. and hides Bridge.
            manager.visible = (stateCode != 66);
        } else {
            manager.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_MANAGER_BUTTON);
        }
        list.add(manager);

        MenuEntry bridge = new MenuEntry((byte) -14);
        bridge.itemId = 102L;
        bridge.title = "Bridge";
        bridge.iconRes = R.drawable.bluered_bridge;
        if (stateCode != 0) {
            // Bridge is the reverse of D.A. and MiZiP: it is visible only when the state is
            // exactly 66. With state 0 it keeps the default.
            bridge.visible = (stateCode == 66);
        }
        list.add(bridge);

        MenuEntry settings = new MenuEntry((byte) -13);
        settings.itemId = 103L;
        settings.title = "BlueRed Manager";
        settings.iconRes = R.drawable.hi_settings;
        // BlueRed Manager ignores the location state and follows only SHOW_SETTINGS_BUTTON.
        settings.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_SETTINGS_BUTTON);
        list.add(settings);

        return list;
    }


    /**
     * Empty while currentItem is null. Code -15 yields the programmer, audit, MaxiBox, price
     * cloning and configuration items, and -16 yields the DA audit items.
     */
    public ArrayList<MenuEntry> buildAuditItems() {
        ArrayList<MenuEntry> list = new ArrayList<>();
        if (currentItem != null) {
            // One preferences object serves both barcode checks below.
            AppPreferences prefs = new AppPreferences(MainApp.getInstance());

            // A code cannot be both -15 and -16, so at most one of the two blocks runs. Any other
            // current code leaves the list empty.
            if (currentItem.getCode() == -15) {
                MenuEntry programmer = new MenuEntry((byte) -80);
                programmer.itemId = 1L;
                programmer.title = "Hi! Programmer";
                programmer.iconRes = R.drawable.detail_02_mizip_programmer;
                programmer.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PROGRAMMER_BUTTON);
                list.add(programmer);

                // With barcode off the list holds five entries here: Programmer, Audit, MaxiBox,
                // price cloning and configuration. With barcode on it holds six, and the barcode
                // entry sits between Audit and MaxiBox.
                MenuEntry hiaudit = new MenuEntry((byte) -79);
                hiaudit.itemId = 2L;
                hiaudit.title = "Hi! Audit";
                hiaudit.iconRes = R.drawable.detail_03_mizip_audit;
                // No visibility rule is applied, so this item keeps the default true.
                list.add(hiaudit);

                // Barcode items exist only when the preference is on, and even then are visible
                // only while the location is active.
                if (prefs.isIncludeBarcode()) {
                    MenuEntry hiauditBarcode = new MenuEntry((byte) -62);
                    hiauditBarcode.itemId = 100L;
                    hiauditBarcode.title = "Hi! Audit BARCODE";
                    hiauditBarcode.iconRes = R.drawable.detail_barcode;
                    hiauditBarcode.visible = LocationRepository.getInstance().isActive();
                    list.add(hiauditBarcode);
                }

                MenuEntry maxibox = new MenuEntry((byte) -76);
                maxibox.itemId = 5L;
                maxibox.title = "Hi! MaxiBox";
                maxibox.iconRes = R.drawable.detail_06_mizip_maxibox;
                maxibox.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_MAXIBOX_BUTTON);
                list.add(maxibox);

                MenuEntry pc = new MenuEntry((byte) -75);
                pc.itemId = 8L;
                pc.title = MainApp.getInstance().getString(R.string.pc_activity);
                pc.iconRes = R.drawable.detail_price_cloning;
                pc.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PRICE_CLONING_BUTTON);
                list.add(pc);

                MenuEntry breasyConfig = new MenuEntry((byte) -32);
                breasyConfig.itemId = 9L;
                breasyConfig.title = MainApp.getInstance().getString(R.string.breasy_configuration);
                breasyConfig.iconRes = R.drawable.detail_10_breasy;
                breasyConfig.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_BUTTON);
                list.add(breasyConfig);

            }

            if (currentItem.getCode() == -16) {
                // No visibility rule is applied to the DA audit entry, so it keeps MenuEntry's
                // default.
                MenuEntry daaudit = new MenuEntry((byte) -63);
                daaudit.itemId = 6L;
                daaudit.title = MainApp.getInstance().getString(R.string.function_da_audit);
                daaudit.iconRes = R.drawable.detail_07_da_audit;
                list.add(daaudit);

                if (prefs.isIncludeBarcode()) {
                    // As in the -15 block, this entry is added only when the barcode preference is
                    // on, and then it is visible only while the location is active.
                    MenuEntry daAuditBarcode = new MenuEntry((byte) -61);
                    daAuditBarcode.itemId = 101L;
                    daAuditBarcode.title = MainApp.getInstance().getString(R.string.function_da_audit_barcode);
                    daAuditBarcode.iconRes = R.drawable.detail_barcode;
                    daAuditBarcode.visible = LocationRepository.getInstance().isActive();
                    list.add(daAuditBarcode);
                }
            }
        }

        return list;
    }

    /**
     * These two entries take part in findItem whatever the current entry is, so codes -74 and -73
     * can always be resolved.
     */
    public ArrayList<MenuEntry> buildPriceCloningItems() {
        ArrayList<MenuEntry> list = new ArrayList<>();
        AppPreferences prefs = new AppPreferences(MainApp.getInstance());

        MenuEntry priceCloningImport = new MenuEntry((byte) -74);
        priceCloningImport.itemId = 500L;
        priceCloningImport.title = MainApp.getInstance().getString(R.string.pc_import);
        priceCloningImport.iconRes = R.drawable.detail_import;
        priceCloningImport.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PRICE_CLONING_IMPORT_BUTTON);
        list.add(priceCloningImport);

        MenuEntry priceCloningExport = new MenuEntry((byte) -73);
        priceCloningExport.itemId = 501L;
        priceCloningExport.title = MainApp.getInstance().getString(R.string.pc_export);
        priceCloningExport.iconRes = R.drawable.detail_export;
        priceCloningExport.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PRICE_CLONING_EXPORT_BUTTON);
        list.add(priceCloningExport);

        return list;
    }

    /**
     * Both fields hold findItem results and become null when the code matches nothing.
     */
    private MenuEntry selectedItem, currentItem;

    /**
     * Returns the entry stored by the last setSelectedItem call, or null if none was made or the
     * code matched nothing.
     */
    public MenuEntry getSelectedItem() {
        return selectedItem;
    }

    /**
     * The audit items depend on this field, so setting it to an audit code makes later audit
     * lookups return nothing.
     */
    public void setCurrentItem(byte code) {
        // findItem runs with the old currentItem still in place. For example, with current -15,
        // setCurrentItem(-80) finds Programmer, but the current code then becomes -80 and the
        // audit list turns empty.
        currentItem = findItem(code);
    }

    public void setSelectedItem(byte code) {
        // To select an audit entry such as -80, setCurrentItem(-15) must come first. Otherwise the
        // lookup misses and selectedItem becomes null.
        selectedItem = findItem(code);
    }

}
