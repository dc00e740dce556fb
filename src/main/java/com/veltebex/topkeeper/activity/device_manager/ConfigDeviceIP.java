/*
 * Lets the user set a stored access device's network settings, either a static IP or DHCP, plus
 * the address and port of the server the device contacts. onCreate looks the device up by the MAC
 * passed in the intent and closes the screen if none is stored. initViews then wires the widgets
 * and fills them from the per-user values kept in UserDao. Each send button saves its field text
 * in the background, builds a Bundle of SDK keys and starts the request through KeyConfigRequest.
 * The shared operating flag blocks a second request until the callback reports a result on the UI
 * thread.
 */
package com.veltebex.topkeeper.activity.device_manager;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.activity.BaseActivity;
import com.veltebex.topkeeper.activity.BaseApplication;
import com.veltebex.topkeeper.database.AccessDevDao;
import com.veltebex.topkeeper.database.UserDao;
import com.veltebex.topkeeper.bean.AccessDevBean;
import com.veltebex.topkeeper.utils.DeviceManagerFacade;
import com.veltebex.topkeeper.utils.PreferenceUtils;
import com.veltebex.topkeeper.utils.ToastUtils;
import com.intelligoo.sdk.DeviceCommander;
import com.intelligoo.sdk.KeyConfigRequest;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigDeviceIP extends BaseActivity {

	/**
	 * Name read from the "username" preference; it is the key for both the device lookup and the
	 * saved IP and server settings.
	 */
	String userName;
	private String deviceSn = null;
	private String deviceMac = null;

	private RadioGroup typeGroup;
	private RadioButton staticIpRadio;
	private EditText ipAddressEdit;
	private EditText subnetEdit;
	private EditText gatewayEdit;
	private EditText dnsEdit;
	private Button setIpButton;

	private EditText serverIpEdit;
	private EditText serverPortEdit;
	private Button setServerIpButton;
	private ImageView backImage;

	/**
	 * Device descriptor built from the stored bean; every configuration request is sent with it.
	 */
	private KeyConfigRequest deviceInfo;
	/**
	 * Created in loadSavedConfig, so both click handlers depend on initViews having run first.
	 */
	private UserDao configStore;
	/**
	 * Starts true to match the static IP radio button checked in initViews; only the radio group
	 * listener changes it.
	 */
	private boolean staticIpMode = true;
	/**
	 * Set just before a request starts and cleared in the callback; it is only read and written on
	 * the UI thread.
	 */
	private boolean operating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_device_ip);
		// Only the MAC is used for the lookup; the serial number is kept but not read in this
		// class.
		deviceSn = getIntent().getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_SN");
		deviceMac = getIntent().getStringExtra("com.intelligoo.app.domain.DeviceDom.DEVICE_MAC");
		AccessDevDao dao = new AccessDevDao(BaseApplication.getInstance());
		userName = PreferenceUtils.getStringPreference("username");
		AccessDevBean deviceBean = dao.findByMac(userName, deviceMac);
		// If no device is stored for this user and MAC, the screen closes before deviceInfo or the
		// views are set, so no handler can run without a device.
		if (null == deviceBean) {
			ToastUtils.showToastResource(ConfigDeviceIP.this, R.string.device_not_exist);
			finish();
			return;
		}
		deviceInfo = DeviceManagerFacade.getDeviceInfo(deviceBean);

		initViews();
	}

	private void initViews() {
		typeGroup = (RadioGroup) findViewById(R.id.select_type_rg);
		staticIpRadio = (RadioButton) findViewById(R.id.static_ip);
		staticIpRadio.setChecked(true);

		ipAddressEdit = (EditText) findViewById(R.id.set_ip_address_edt);
		subnetEdit = (EditText) findViewById(R.id.set_subnet_edt);
		gatewayEdit = (EditText) findViewById(R.id.set_gateway_edt);
		dnsEdit = (EditText) findViewById(R.id.set_dns_edt);

		setIpButton = (Button) findViewById(R.id.set_ip_btn);

		backImage = (ImageView) findViewById(R.id.config_device_ip_back_img);

		serverIpEdit = (EditText) findViewById(R.id.set_server_ip_edt);
		serverPortEdit = (EditText) findViewById(R.id.set_server_port_edt);

		setServerIpButton = (Button) findViewById(R.id.set_server_ip_btn);


		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Must follow the findViewById calls, because it writes saved text into these fields and
		// creates configStore for the handlers below.
		loadSavedConfig();

		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				// Any checked id other than static_ip is treated as DHCP, which disables and greys
				// out the four address fields.
				if (id == R.id.static_ip) {
					staticIpMode = true;

					ipAddressEdit.setEnabled(true);
					subnetEdit.setEnabled(true);
					gatewayEdit.setEnabled(true);
					dnsEdit.setEnabled(true);
					updateTextColor("black");
				} else {
					staticIpMode = false;

					ipAddressEdit.setEnabled(false);
					subnetEdit.setEnabled(false);
					gatewayEdit.setEnabled(false);
					dnsEdit.setEnabled(false);
					updateTextColor("gray");
				}
			}
		});

		setIpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {

				// While a request is pending, a second click only shows a toast, so two commands
				// are never in flight from this screen.
				if (operating) {
					ToastUtils.showToastResource(ConfigDeviceIP.this, R.string.operationing);
				} else {
					// The field text is saved before validation below, so text that fails the
					// check is still stored and shown again on the next visit.
					new Thread(new Runnable() {
						@Override
						public void run() {
							configStore.saveIpConfig(userName,
									ipAddressEdit.getText().toString(),
									subnetEdit.getText().toString(),
									gatewayEdit.getText().toString(),
									dnsEdit.getText().toString());

						}
					}).start();
					DeviceCommander.CommandCallback callback = new DeviceCommander.CommandCallback() {
						@Override
						public void onResult(final int code, Bundle data) {

							// The SDK callback may arrive off the UI thread, so the flag reset and
							// the toast are posted to it.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									operating = false;
									if (code == 0) {
										ToastUtils.showToastResource(ConfigDeviceIP.this, R.string.activity_device_set_ip_success);
                                    } else {
                                        ToastUtils.showErrorCodeToast(code);
                                    }
                                }
                            });

						}
					};
					Bundle bundle = new Bundle();
					if (staticIpMode) {

						// All four fields must be non-empty and pass isValidIp; otherwise an error
						// toast is shown and no request is sent, so operating stays false.
						if ((ipAddressEdit.getText().toString().length() > 0)
								&& (subnetEdit.getText().toString().length() > 0)
								&& (gatewayEdit.getText().toString().length() > 0)
								&& (dnsEdit.getText().toString().length() > 0)
								&& (isValidIp(ipAddressEdit.getText().toString()))
								&& (isValidIp(subnetEdit.getText().toString()))
								&& (isValidIp(gatewayEdit.getText().toString()))
								&& (isValidIp(dnsEdit.getText().toString()))) {

							// In static mode the DHCP_ENABLE key is set to 1 and sent with the
							// four address values; in DHCP mode only the key is sent, set to 0.
							bundle.putInt("com.intelligoo.sdk.ConstantsUtils.DHCP_ENABLE", 1);
							bundle.putString("com.intelligoo.sdk.ConstantsUtils.STATIC_IP", ipAddressEdit.getText().toString());
							bundle.putString("com.intelligoo.sdk.ConstantsUtils.SUBNET_MASK", subnetEdit.getText().toString());
							bundle.putString("com.intelligoo.sdk.ConstantsUtils.GATEWAY", gatewayEdit.getText().toString());
							bundle.putString("com.intelligoo.sdk.ConstantsUtils.DNS_SERVER", dnsEdit.getText().toString());
						} else {
							ToastUtils.showToastResource(ConfigDeviceIP.this, R.string.activity_device_param_error);
							return;
						}
					} else {
						bundle.putInt("com.intelligoo.sdk.ConstantsUtils.DHCP_ENABLE", 0);
					}

					// Set before the call so that a callback arriving during it still clears the
					// flag afterwards.
					operating = true;
					int retCode = KeyConfigRequest.configureDeviceIp(ConfigDeviceIP.this, deviceInfo, bundle, callback);
					// A nonzero return shows the raw code in a toast. The flag stays set in that
					// case unless the callback still runs.
					if (retCode != 0) {
						Toast.makeText(getApplicationContext(), "RET：" + retCode, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		setServerIpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (operating) {
					ToastUtils.showToastResource(ConfigDeviceIP.this, R.string.operationing);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							configStore.saveServerConfig(userName,
									serverIpEdit.getText().toString(),
									serverPortEdit.getText().toString());
						}
					}).start();
					DeviceCommander.CommandCallback callback = new DeviceCommander.CommandCallback() {
						@Override
						public void onResult(final int code, Bundle data) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									operating = false;
									if (code == 0) {
										ToastUtils.showToastResource(ConfigDeviceIP.this, R.string.activity_device_set_ip_success);
                                    } else {
                                        ToastUtils.showErrorCodeToast(code);
                                    }
                                }
                            });
						}
					};
					Bundle bundle = new Bundle();
					// Only emptiness is checked here, and a port text that is no int is a parameter
					// error.
					if ((serverIpEdit.getText().toString().length() > 0)
							&& (serverPortEdit.getText().toString().length() > 0)) {
						bundle.putString("com.intelligoo.sdk.ConstantsUtils.SERVER_IP", serverIpEdit.getText().toString());
						try {
							bundle.putInt("com.intelligoo.sdk.ConstantsUtils.SERVER_PORT", Integer.parseInt(serverPortEdit.getText().toString()));
						} catch (NumberFormatException e) {
							ToastUtils.showToastResource(ConfigDeviceIP.this, R.string.activity_device_param_error);
							return;
						}

						// Set only after the port has parsed, so a parse failure leaves the screen
						// free for another try.
						operating = true;
						int retCode = KeyConfigRequest.configureServerIp(ConfigDeviceIP.this, deviceInfo, bundle, callback);
						if (retCode != 0) {
							Toast.makeText(getApplicationContext(), "RET：" + retCode, Toast.LENGTH_SHORT).show();
						}
					} else {
						ToastUtils.showToastResource(ConfigDeviceIP.this, R.string.activity_device_param_error);
					}
				}
			}
		});

	}

	private void updateTextColor(String value) {
		// Any value other than "black" gives the hint color, which is how "gray" marks the
		// disabled fields.
		int color = getResources().getColor(R.color.input_hintcolor);
		if (value.equals("black")) {
			color = getResources().getColor(R.color.main_textcolor);
		}
		ipAddressEdit.setTextColor(color);
		subnetEdit.setTextColor(color);
		gatewayEdit.setTextColor(color);
		dnsEdit.setTextColor(color);
	}

	private void loadSavedConfig() {
		// Both lookups below use this store and are keyed by userName.
		configStore = new UserDao(BaseApplication.getInstance());

		Map<String, String> ipConfig = this.configStore.getIpConfig(this.userName);
		// The presence of "static_ip" is taken to mean the other three IP keys are stored as well.
		// Each saved value is copied only when it is non-empty, so empty ones leave the field as
		// it was.
		if (ipConfig != null && ipConfig.containsKey("static_ip")) {
			String val = ipConfig.get("static_ip");
			if (val.length() > 0) {
				this.ipAddressEdit.setText(val);
			}
			val = ipConfig.get("subnet_mask");
			if (val.length() != 0) {
				this.subnetEdit.setText(val);
			}
			val = ipConfig.get("gateway");
			if (val.length() != 0) {
				this.gatewayEdit.setText(val);
			}
			val = ipConfig.get("dns");
			if (val.length() != 0) {
				this.dnsEdit.setText(val);
			}
		}
		Map<String, String> serverConfig = this.configStore.getServerConfig(this.userName);
		// Both server keys must be present before either is copied into its field.
		if ((serverConfig != null) && (serverConfig.containsKey("device_server_ip")) && (serverConfig.containsKey("device_server_port"))) {
			String val = serverConfig.get("device_server_ip");
			if (val.length() > 0) {
				this.serverIpEdit.setText(val);
			}
			val = serverConfig.get("device_server_port");
			if (val.length() > 0) {
				this.serverPortEdit.setText(val);
			}
		}
	}

	public boolean isValidIp(final String ipAddress) {
		if (ipAddress.length() < 7 || ipAddress.length() > 15 || "".equals(ipAddress)) {
			return false;
		}
		// The first octet must be 1 to 255, and each of the three later ones 0 to 255 with no
		// leading zero.
		String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

		Pattern pat = Pattern.compile(rexp);
		Matcher mat = pat.matcher(ipAddress);
		boolean matched = mat.find();
		if (matched) {
			String[] ips = ipAddress.split("\\.");
			if (ips.length == 4) {
				try {
					for (String ip : ips) {
						if (Integer.parseInt(ip) < 0 || Integer.parseInt(ip) > 255) {
							return false;
						}
					}
				} catch (Exception e) {
					return false;
				}
				return true;
			} else {
				return false;
			}
		}
		// Reached only when the pattern found nothing, so it always returns false here.
		return matched;

	}
}
