// Stand-in for the Intelligoo BLE door SDK (proprietary, not served by any registry): a door key as
// the SDK takes it, and the SDK's scan and command calls. The radio and the controllers are
// DoorControllers. Calls return 0 when the request is under way (else an error code) and answer
// through their callback on the main thread; a controller out of range answers -106.
package com.intelligoo.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KeyConfigRequest {

    public static final int OPEN = 0;
    public static final int MODIFY_ADMIN_PASSWORD = 1;
    public static final int CLEAR_DATA = 2;
    public static final int RESET = 3;
    public static final int READ_SYSTEM_INFO = 4;
    public static final int SET_DEVICE = 5;
    public static final int SWIPE_ADD = 6;
    public static final int SWIPE_DELETE = 7;
    public static final int EXIT_SWIPE_ADD = 8;
    public static final int EXIT_SWIPE_DELETE = 9;

    public String devSn;
    public String devMac;
    public int devType;
    public String eKey;
    public String startDate;
    public String endDate;
    public int openType;
    public int privilege;
    public int useCount;
    public int verified;
    public String cardno;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean scanning;

    /** Scans for scanTime ms at most; the controllers in range answer with their serial and signal. */
    public static int scanDevice(Context context, boolean continuous, int scanTime, final ScanListener listener) {
        int ready = radioState();
        if (ready != 0) {
            return ready;
        }
        synchronized (KeyConfigRequest.class) {
            if (scanning) {
                return -112;
            }
            scanning = true;
        }
        final List<DoorControllers.Controller> found = DoorControllers.inRange();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (KeyConfigRequest.class) {
                    scanning = false;
                }
                if (!(listener instanceof ScanCallback)) {
                    return;
                }
                ScanCallback callback = (ScanCallback) listener;
                ArrayList<String> sns = new ArrayList<String>();
                ArrayList<Integer> rssis = new ArrayList<Integer>();
                for (DoorControllers.Controller controller : found) {
                    callback.onDeviceScanned(controller.devSn, sns.size());
                    sns.add(controller.devSn);
                    rssis.add(controller.rssi);
                }
                callback.onScanResults(sns, rssis);
            }
        });
        return 0;
    }

    /** The command op on the key's controller; params carry what the op needs. */
    public static int send(Context context, final int op, final KeyConfigRequest request, final Bundle params,
                           DeviceCommander.CommandCallback callback) {
        return command(request, op != OPEN, callback, new Command() {
            @Override
            public int run(DoorControllers.Controller controller, Bundle reply) {
                switch (op) {
                    case OPEN:
                        if (request.endDate != null && request.endDate.compareTo(now()) < 0) {
                            return 11;
                        }
                        controller.openCount++;
                        return 0;
                    case MODIFY_ADMIN_PASSWORD:
                        controller.adminPassword = params.getString("password");
                        return 0;
                    case CLEAR_DATA:
                        controller.cards.clear();
                        return 0;
                    case RESET:
                        controller.reset();
                        return 0;
                    case READ_SYSTEM_INFO:
                        reply.putAll(controller.systemInfo());
                        return 0;
                    case SET_DEVICE:
                        controller.settings.putAll(params);
                        return 0;
                    case SWIPE_ADD:
                    case SWIPE_DELETE:
                        controller.swipeMode = op;
                        return 0;
                    case EXIT_SWIPE_ADD:
                    case EXIT_SWIPE_DELETE:
                        controller.swipeMode = 0;
                        return 0;
                    default:
                        return 12;
                }
            }
        });
    }

    /** Writes the cards to the controller. */
    public static int sendCards(Context context, KeyConfigRequest request, List<String> cards,
                                DeviceCommander.CommandCallback callback, boolean add) {
        final List<String> batch = new ArrayList<String>(cards);
        final boolean adding = add;
        return command(request, true, callback, new Command() {
            @Override
            public int run(DoorControllers.Controller controller, Bundle reply) {
                if (adding) {
                    controller.cards.addAll(batch);
                } else {
                    controller.cards.removeAll(batch);
                }
                return 0;
            }
        });
    }

    /** Deletes the cards from the controller. */
    public static int sendCards(Context context, KeyConfigRequest request, List<String> cards,
                                DeviceCommander.CommandCallback callback) {
        return sendCards(context, request, cards, callback, false);
    }

    public static int configureDeviceIp(Context context, KeyConfigRequest request, final Bundle config,
                                        DeviceCommander.CommandCallback callback) {
        return command(request, true, callback, new Command() {
            @Override
            public int run(DoorControllers.Controller controller, Bundle reply) {
                controller.ipConfig.clear();
                controller.ipConfig.putAll(config);
                return 0;
            }
        });
    }

    public static int configureServerIp(Context context, KeyConfigRequest request, final Bundle config,
                                        DeviceCommander.CommandCallback callback) {
        return command(request, true, callback, new Command() {
            @Override
            public int run(DoorControllers.Controller controller, Bundle reply) {
                controller.serverConfig.clear();
                controller.serverConfig.putAll(config);
                return 0;
            }
        });
    }

    public static int writeSectorKey(Context context, KeyConfigRequest request, final int doorNo, final int sector,
                                     final String key, DeviceCommander.CommandCallback callback) {
        if (sector < 0 || sector > 15 || key == null || !key.matches("[0-9a-fA-F]{12}")) {
            return -7;
        }
        return command(request, true, callback, new Command() {
            @Override
            public int run(DoorControllers.Controller controller, Bundle reply) {
                controller.sectorKeys.put(doorNo + "/" + sector, key.toUpperCase(Locale.US));
                return 0;
            }
        });
    }

    private interface Command {
        int run(DoorControllers.Controller controller, Bundle reply);
    }

    /** Checks the request, then answers on the main thread: -106 out of range, 4 without admin rights. */
    private static int command(final KeyConfigRequest request, final boolean adminOnly,
                               final DeviceCommander.CommandCallback callback, final Command command) {
        int ready = radioState();
        if (ready != 0) {
            return ready;
        }
        if (request == null || (request.devSn == null && request.devMac == null)) {
            return -2;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle reply = new Bundle();
                int code;
                synchronized (DoorControllers.class) {
                    DoorControllers.Controller controller = DoorControllers.find(request);
                    if (controller == null) {
                        code = -106;
                    } else if (adminOnly && request.privilege != 1) {
                        code = 4;
                    } else {
                        code = command.run(controller, reply);
                    }
                }
                if (callback != null) {
                    callback.onResult(code, reply);
                }
            }
        });
        return 0;
    }

    private static int radioState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return -100;
        }
        return adapter.isEnabled() ? 0 : -101;
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
