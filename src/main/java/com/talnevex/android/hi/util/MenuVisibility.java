/*
 * Decides whether each menu button is shown. It uses the role byte from AppPreferences, whether
 * LocationRepository is active, whether PriceCloningManager is connected, and a shared unlocked
 * flag. While a location is active or price cloning is connected, every button is hidden until
 * setUnlocked(true). Roles -52, -69 and -86 each have their own table, and any other role sees no
 * button.
 */
package com.talnevex.android.hi.util;

import com.talnevex.android.hi.MainApp;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.pricecloning.PriceCloningManager;

public class MenuVisibility {

    private static MenuVisibility instance;
    /**
     * The buttons a role table can show or hide.
     */
    public enum MenuButton {
        SHOW_MANAGER_BUTTON,
        SHOW_PROGRAMMER_BUTTON,
        SHOW_AUDIT_BUTTON,
        SHOW_AUDIT_ACTION_BUTTON,
        SHOW_MAXIBOX_BUTTON,
        SHOW_MAXIBOX_ACTION_BUTTON,
        SHOW_PRICE_CLONING_BUTTON,
        SHOW_PRICE_CLONING_IMPORT_BUTTON,
        SHOW_PRICE_CLONING_IMPORT_ACTION_BUTTON,
        SHOW_PRICE_CLONING_EXPORT_BUTTON,
        SHOW_PRICE_CLONING_EXPORT_ACTION_BUTTON,
        SHOW_SETTINGS_BUTTON,
        SHOW_BREASY_CONFIGURATION_BUTTON,
        SHOW_BREASY_CONFIGURATION_SETUP_BUTTON,
        SHOW_BREASY_CONFIGURATION_EDIT_BUTTON,
        SHOW_BREASY_CONFIGURATION_IMPORT_BUTTON,
        SHOW_BREASY_CONFIGURATION_IMPORT_ACTION_BUTTON,
        SHOW_BREASY_CONFIGURATION_EXPORT_BUTTON,
        SHOW_BREASY_CONFIGURATION_EXPORT_ACTION_BUTTON
    }

    /**
     * False at start, so the gate in isButtonVisible hides everything while a location is active
     * or a device is connected. Only setUnlocked changes it.
     */
    private boolean unlocked = false;

    public static MenuVisibility getInstance() {
        if (instance == null) {
            instance = new MenuVisibility();
        }
        return instance;
    }

    /**
     * Preferences are read on every call, so a role change applies to the next check without a
     * restart.
     */
    public boolean isButtonVisible(MenuButton menuButton) {
        AppPreferences appPreferences = new AppPreferences(MainApp.getAppContext());

        byte userRole = appPreferences.getRole();

        // Applies before any role table. As a result, buttons tied to
        // LocationRepository.isActive() appear only when it is active and unlocked is true. For
        // example, when active and locked this returns false, and when inactive the role table
        // itself returns false.
        if ((LocationRepository.getInstance().isActive() || PriceCloningManager.getInstance().isConnected()) && !unlocked) {
            return false;
        }
        // Roles not listed here see no buttons
        switch (userRole) {
            // Role -52 sees the manager and audit buttons always, and the programmer and audit
            // action buttons only with an active location. Every other button is hidden.
            case -52: {
                switch (menuButton) {
                    case SHOW_MANAGER_BUTTON:
                        return true;
                    case SHOW_PROGRAMMER_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_AUDIT_BUTTON:
                        return true;
                    case SHOW_AUDIT_ACTION_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_MAXIBOX_BUTTON:
                    case SHOW_MAXIBOX_ACTION_BUTTON:
                    case SHOW_PRICE_CLONING_BUTTON:
                    case SHOW_PRICE_CLONING_IMPORT_BUTTON:
                    case SHOW_PRICE_CLONING_IMPORT_ACTION_BUTTON:
                    case SHOW_PRICE_CLONING_EXPORT_BUTTON:
                    case SHOW_PRICE_CLONING_EXPORT_ACTION_BUTTON:
                    case SHOW_SETTINGS_BUTTON:
                    case SHOW_BREASY_CONFIGURATION_BUTTON:
                    case SHOW_BREASY_CONFIGURATION_SETUP_BUTTON:
                    case SHOW_BREASY_CONFIGURATION_EDIT_BUTTON:
                    case SHOW_BREASY_CONFIGURATION_IMPORT_BUTTON:
                    case SHOW_BREASY_CONFIGURATION_IMPORT_ACTION_BUTTON:
                    case SHOW_BREASY_CONFIGURATION_EXPORT_BUTTON:
                    case SHOW_BREASY_CONFIGURATION_EXPORT_ACTION_BUTTON:
                        return false;
                }
            }
            // Role -69 sees every button but settings. Entry buttons are always shown. Price
            // cloning actions need a connection, while the programmer, audit, maxibox and Breasy
            // import and export actions need an active location.
            case -69: {
                switch (menuButton) {
                    case SHOW_MANAGER_BUTTON:
                        return true;
                    case SHOW_PROGRAMMER_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_AUDIT_BUTTON:
                        return true;
                    case SHOW_AUDIT_ACTION_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_MAXIBOX_BUTTON:
                        return true;
                    case SHOW_MAXIBOX_ACTION_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_PRICE_CLONING_BUTTON:
                        return true;
                    case SHOW_PRICE_CLONING_IMPORT_BUTTON:
                        return true;
                    case SHOW_PRICE_CLONING_IMPORT_ACTION_BUTTON:
                        return PriceCloningManager.getInstance().isConnected();
                    case SHOW_PRICE_CLONING_EXPORT_BUTTON:
                        return true;
                    case SHOW_PRICE_CLONING_EXPORT_ACTION_BUTTON:
                        return PriceCloningManager.getInstance().isConnected();
                    case SHOW_SETTINGS_BUTTON:
                        return false;
                    case SHOW_BREASY_CONFIGURATION_BUTTON:
                        return true;
                    case SHOW_BREASY_CONFIGURATION_SETUP_BUTTON:
                        return true;
                    case SHOW_BREASY_CONFIGURATION_EDIT_BUTTON:
                        return true;
                    case SHOW_BREASY_CONFIGURATION_IMPORT_BUTTON:
                        return true;
                    case SHOW_BREASY_CONFIGURATION_IMPORT_ACTION_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_BREASY_CONFIGURATION_EXPORT_BUTTON:
                        return true;
                    case SHOW_BREASY_CONFIGURATION_EXPORT_ACTION_BUTTON:
                        return LocationRepository.getInstance().isActive();
                }
            }
            // Role -86 matches -69 except for settings, which is shown when a location is active.
            case -86: {
                switch (menuButton) {
                    case SHOW_MANAGER_BUTTON:
                        return true;
                    case SHOW_PROGRAMMER_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_AUDIT_BUTTON:
                        return true;
                    case SHOW_AUDIT_ACTION_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_MAXIBOX_BUTTON:
                        return true;
                    case SHOW_MAXIBOX_ACTION_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_PRICE_CLONING_BUTTON:
                        return true;
                    case SHOW_PRICE_CLONING_IMPORT_BUTTON:
                        return true;
                    case SHOW_PRICE_CLONING_IMPORT_ACTION_BUTTON:
                        return PriceCloningManager.getInstance().isConnected();
                    case SHOW_PRICE_CLONING_EXPORT_BUTTON:
                        return true;
                    case SHOW_PRICE_CLONING_EXPORT_ACTION_BUTTON:
                        return PriceCloningManager.getInstance().isConnected();
                    case SHOW_SETTINGS_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_BREASY_CONFIGURATION_BUTTON:
                        return true;
                    case SHOW_BREASY_CONFIGURATION_SETUP_BUTTON:
                        return true;
                    case SHOW_BREASY_CONFIGURATION_EDIT_BUTTON:
                        return true;
                    case SHOW_BREASY_CONFIGURATION_IMPORT_BUTTON:
                        return true;
                    case SHOW_BREASY_CONFIGURATION_IMPORT_ACTION_BUTTON:
                        return LocationRepository.getInstance().isActive();
                    case SHOW_BREASY_CONFIGURATION_EXPORT_BUTTON:
                        return true;
                    case SHOW_BREASY_CONFIGURATION_EXPORT_ACTION_BUTTON:
                        return LocationRepository.getInstance().isActive();
                }
            }
        }
        // Reached only for roles other than -52, -69 and -86, so those roles see no button.
        return false;
    }

    /**
     * Set to true to show buttons while a location is active or price cloning is connected, and
     * set to false to hide them again.
     */
    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }
}
