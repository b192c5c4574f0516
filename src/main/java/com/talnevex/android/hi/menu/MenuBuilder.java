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
    public MenuItem2 findItem(byte code) {

        for (MenuItem2 item : buildManagerItems()) {
            if (item.matchesCode(code)) {
                return item;
            }
        }

        for (MenuItem2 item : buildAuditItems()) {
            if (item.matchesCode(code)) {
                return item;
            }
        }

        for (MenuItem2 item : buildPriceCloningItems()) {
            if (item.matchesCode(code)) {
                return item;
            }
        }

        for (MenuItem2 item : buildMainMenu()) {
            if (item.matchesCode(code)) {
                return item;
            }
        }
        return null;
    }

    public ArrayList<MenuItem2> buildMainMenu() {
        ArrayList<MenuItem2> list = new ArrayList<>();

        MenuItem2 breasySetup = new MenuItem2((byte) -31);
        breasySetup.itemId = 901L;
        breasySetup.title = "Setup";
        breasySetup.iconRes = R.drawable.detail_04_setup;
        // Shown only when the location is active and the button setting allows it.
        breasySetup.visible = LocationRepository.getInstance().isActive() && MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_SETUP_BUTTON);
        list.add(breasySetup);

        // Opens a saved configuration file in the section editor, offline.
        MenuItem2 breasyEdit = new MenuItem2((byte) -30);
        breasyEdit.itemId = 902L;
        breasyEdit.title = "Edit";
        breasyEdit.iconRes = R.drawable.detail_10_breasy;
        breasyEdit.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_EDIT_BUTTON);
        list.add(breasyEdit);

        MenuItem2 busyImport = new MenuItem2((byte) -29);
        busyImport.itemId = 903L;
        busyImport.title = MainApp.getInstance().getString(R.string.db_import);
        busyImport.iconRes = R.drawable.detail_import;
        busyImport.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_IMPORT_BUTTON);
        list.add(busyImport);

        MenuItem2 busyExport = new MenuItem2((byte) -28);
        busyExport.itemId = 904L;
        busyExport.title = MainApp.getInstance().getString(R.string.db_export);
        busyExport.iconRes = R.drawable.detail_export;
        busyExport.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_EXPORT_BUTTON);
        list.add(busyExport);

        return list;
    }

    /**
     * A state of 0 means visibility falls back to the button settings. D.A., MiZiP, Bridge and
     * BlueRed Manager are returned.
     */
    public ArrayList<MenuItem2> buildManagerItems() {
        ArrayList<MenuItem2> list = new ArrayList<MenuItem2>();

        byte stateCode = LocationRepository.getInstance().getState();

        MenuItem2 bridge = new MenuItem2((byte) -16);
        bridge.itemId = 100;
        bridge.title = "D.A.";
        bridge.iconRes = R.drawable.detail_09_da;
        if (stateCode != 0) {
            bridge.visible = (stateCode != 66);
        }
        list.add(bridge);

        MenuItem2 manager = new MenuItem2((byte) -15);
        manager.itemId = 101L;
        manager.title = "MiZiP";
        manager.iconRes = R.drawable.hi_manager;
        // Any nonzero state decides visibility on its own, ignoring SHOW_MANAGER_BUTTON.
        if (stateCode != 0) {
            manager.visible = (stateCode != 66);
        } else {
            manager.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_MANAGER_BUTTON);
        }
        list.add(manager);

        MenuItem2 bridgea = new MenuItem2((byte) -14);
        bridgea.itemId = 102L;
        bridgea.title = "Bridge";
        bridgea.iconRes = R.drawable.bluered_bridge;
        if (stateCode != 0) {
            bridgea.visible = (stateCode == 66);
        }
        list.add(bridgea);

        MenuItem2 settings = new MenuItem2((byte) -13);
        settings.itemId = 103L;
        settings.title = "BlueRed Manager";
        settings.iconRes = R.drawable.hi_settings;
        settings.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_SETTINGS_BUTTON);
        list.add(settings);

        return list;
    }


    /**
     * Empty while currentItem is null. Code -15 yields the programmer, audit, MaxiBox, price
     * cloning and configuration items, and -16 yields the DA audit items.
     */
    public ArrayList<MenuItem2> buildAuditItems() {
        ArrayList<MenuItem2> list = new ArrayList<>();
        if (currentItem != null) {
            AppPreferences prefs = new AppPreferences(MainApp.getInstance());

            if (currentItem.getCode() == -15) {
                MenuItem2 mizip = new MenuItem2((byte) -80);
                mizip.itemId = 1L;
                mizip.title = "Hi! Programmer";
                mizip.iconRes = R.drawable.detail_02_mizip_programmer;
                mizip.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PROGRAMMER_BUTTON);
                list.add(mizip);

                MenuItem2 hiaudit = new MenuItem2((byte) -79);
                hiaudit.itemId = 2L;
                hiaudit.title = "Hi! Audit";
                hiaudit.iconRes = R.drawable.detail_03_mizip_audit;
                // No visibility rule is applied, so this item keeps the default true.
                list.add(hiaudit);

                // Barcode items exist only when the preference is on, and even then are visible
                // only while the location is active.
                if (prefs.isIncludeBarcode()) {
                    MenuItem2 hiauditBarcode = new MenuItem2((byte) -62);
                    hiauditBarcode.itemId = 100L;
                    hiauditBarcode.title = "Hi! Audit BARCODE";
                    hiauditBarcode.iconRes = R.drawable.detail_barcode;
                    hiauditBarcode.visible = LocationRepository.getInstance().isActive();
                    list.add(hiauditBarcode);
                }

                MenuItem2 maxibox = new MenuItem2((byte) -76);
                maxibox.itemId = 5L;
                maxibox.title = "Hi! MaxiBox";
                maxibox.iconRes = R.drawable.detail_06_mizip_maxibox;
                maxibox.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_MAXIBOX_BUTTON);
                list.add(maxibox);

                MenuItem2 pc = new MenuItem2((byte) -75);
                pc.itemId = 8L;
                pc.title = MainApp.getInstance().getString(R.string.pc_activity);
                pc.iconRes = R.drawable.detail_price_cloning;
                pc.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PRICE_CLONING_BUTTON);
                list.add(pc);

                MenuItem2 breasyConfig = new MenuItem2((byte) -32);
                breasyConfig.itemId = 9L;
                breasyConfig.title = MainApp.getInstance().getString(R.string.breasy_configuration);
                breasyConfig.iconRes = R.drawable.detail_10_breasy;
                breasyConfig.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_BUTTON);
                list.add(breasyConfig);

            }

            if (currentItem.getCode() == -16) {
                MenuItem2 daaudit = new MenuItem2((byte) -63);
                daaudit.itemId = 6L;
                daaudit.title = MainApp.getInstance().getString(R.string.function_da_audit);
                daaudit.iconRes = R.drawable.detail_07_da_audit;
                list.add(daaudit);

                if (prefs.isIncludeBarcode()) {
                    MenuItem2 daAuditBarcode = new MenuItem2((byte) -61);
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

    public ArrayList<MenuItem2> buildPriceCloningItems() {
        ArrayList<MenuItem2> list = new ArrayList<>();
        AppPreferences prefs = new AppPreferences(MainApp.getInstance());

        MenuItem2 priceCloningImport = new MenuItem2((byte) -74);
        priceCloningImport.itemId = 500L;
        priceCloningImport.title = MainApp.getInstance().getString(R.string.pc_import);
        priceCloningImport.iconRes = R.drawable.detail_import;
        priceCloningImport.visible = MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PRICE_CLONING_IMPORT_BUTTON);
        list.add(priceCloningImport);

        MenuItem2 priceCloningExport = new MenuItem2((byte) -73);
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
    private MenuItem2 selectedItem, currentItem;

    public MenuItem2 getSelectedItem() {
        return selectedItem;
    }

    /**
     * The audit items depend on this field, so setting it to an audit code makes later audit
     * lookups return nothing.
     */
    public void setCurrentItem(byte code) {
        currentItem = findItem(code);
    }

    public void setSelectedItem(byte code) {
        selectedItem = findItem(code);
    }

}
