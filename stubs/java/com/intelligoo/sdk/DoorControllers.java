// Stand-in for the radio and the door controllers that the Intelligoo BLE door SDK talks to (devices
// that can't be had here). The controllers in range, with their serial, MAC and signal strength, are
// set by a test or by the start (loadInRange: one controller a line, "<devSn> <devMac> <rssi>").
// Each controller keeps what the app writes to it and reads it back.
package com.intelligoo.sdk;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DoorControllers {

    public static class Controller {
        public final String devSn;
        public final String devMac;
        int rssi;
        boolean inRange = true;
        int swipeMode;
        final Set<String> cards = new LinkedHashSet<String>();
        final Bundle ipConfig = new Bundle();
        final Bundle serverConfig = new Bundle();
        final Map<String, String> sectorKeys = new HashMap<String, String>();
        final Bundle settings = new Bundle();
        String adminPassword = "123456";
        int openCount;

        Controller(String devSn, String devMac, int rssi) {
            this.devSn = devSn;
            this.devMac = devMac;
            this.rssi = rssi;
        }

        public int getRssi() { return rssi; }
        public boolean isInRange() { return inRange; }
        public Set<String> getCards() { return Collections.unmodifiableSet(cards); }
        public Bundle getIpConfig() { return new Bundle(ipConfig); }
        public Bundle getServerConfig() { return new Bundle(serverConfig); }
        public String getSectorKey(int doorNo, int sector) { return sectorKeys.get(doorNo + "/" + sector); }
        public Bundle getSettings() { return new Bundle(settings); }
        public String getAdminPassword() { return adminPassword; }
        public int getOpenCount() { return openCount; }

        /** The controller's system info, as the read-system-info command answers it. */
        Bundle systemInfo() {
            Bundle info = new Bundle();
            info.putInt("wiegand", settings.getInt("wiegand", 26));
            info.putInt("open_delay", settings.getInt("open_delay", 3));
            info.putInt("control_way", settings.getInt("control_way", 0));
            info.putInt("reg_card_num", cards.size());
            info.putInt("reg_phone_num", 0);
            info.putInt("version", 100);
            info.putInt("max_container", 10000);
            return info;
        }

        void reset() {
            cards.clear();
            ipConfig.clear();
            serverConfig.clear();
            sectorKeys.clear();
            settings.clear();
            adminPassword = "123456";
            swipeMode = 0;
        }
    }

    private static final Map<String, Controller> controllers = new LinkedHashMap<String, Controller>();

    /** Puts a controller in range (or moves it) with the given signal strength in dBm. */
    public static synchronized Controller putInRange(String devSn, String devMac, int rssi) {
        Controller controller = controllers.get(devSn);
        if (controller == null) {
            controller = new Controller(devSn, devMac, rssi);
            controllers.put(devSn, controller);
        }
        controller.rssi = rssi;
        controller.inRange = true;
        return controller;
    }

    public static synchronized void outOfRange(String devSn) {
        Controller controller = controllers.get(devSn);
        if (controller != null) {
            controller.inRange = false;
        }
    }

    /** Forgets every controller. */
    public static synchronized void clear() {
        controllers.clear();
    }

    public static synchronized Controller get(String devSn) {
        return controllers.get(devSn);
    }

    /** Reads "<devSn> <devMac> <rssi>" lines; blank lines and lines starting with # are skipped. */
    public static void loadInRange(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 3 && !parts[0].startsWith("#")) {
                    putInRange(parts[0], parts[1], Integer.parseInt(parts[2]));
                }
            }
        } finally {
            reader.close();
        }
    }

    /** A card held to a controller: added or removed when it is in a swipe mode. */
    public static synchronized boolean swipeCard(String devSn, String cardno) {
        Controller controller = controllers.get(devSn);
        if (controller == null || !controller.inRange || controller.swipeMode == 0) {
            return false;
        }
        if (controller.swipeMode == KeyConfigRequest.SWIPE_ADD) {
            controller.cards.add(cardno);
        } else {
            controller.cards.remove(cardno);
        }
        return true;
    }

    /** The controllers in range, strongest first. */
    static synchronized List<Controller> inRange() {
        List<Controller> found = new ArrayList<Controller>();
        for (Controller controller : controllers.values()) {
            if (controller.inRange) {
                found.add(controller);
            }
        }
        Collections.sort(found, new java.util.Comparator<Controller>() {
            @Override
            public int compare(Controller a, Controller b) {
                return b.rssi - a.rssi;
            }
        });
        return found;
    }

    /** The controller a request addresses, by serial or else by MAC, if it is in range. */
    static synchronized Controller find(KeyConfigRequest request) {
        for (Controller controller : controllers.values()) {
            boolean match = request.devSn != null ? request.devSn.equals(controller.devSn)
                    : request.devMac != null && request.devMac.equalsIgnoreCase(controller.devMac);
            if (match) {
                return controller.inRange ? controller : null;
            }
        }
        return null;
    }
}
