/*
 * Turns a built-in HTTP server on or off with one button and shows the device's address for
 * reaching it. Each click flips is_wifi_state, restyles the screen and starts the server only when
 * the host has an IP, otherwise opening Wi-Fi settings. The choice is saved in shared preferences.
 * While the address is missing, startwifi re-polls every 500 ms on a timer thread and posts UI
 * changes through handler. onResume resyncs the button from the server's running state.
 */
package com.velvatra.filemaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.common.WifiUtils;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.HttpServer;

import java.util.Timer;
import java.util.TimerTask;

public class HttpTransferFragment extends CommonFragment {
	private TextView wifi_state_txt;
	private Button wifi_control;
	private ImageView wifi_img;
	private TextView wifi_unconnect_txt;
	private TextView wifi_info_txt;
	private TextView wifi_ip_txt;
	/**
	 * Button state as the user last set it; onResume overwrites it from the real server state.
	 */
	private boolean is_wifi_state = true;
	/**
	 * Set in onDestroy to stop the retry loop in startwifi once the view is gone.
	 */
	private boolean isDestory = false;
	private String wifi_ip = "0.0.0.0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_httptransfer, container,
				false);

		wifi_state_txt = (TextView) rootView.findViewById(R.id.wifi_state_txt);
		wifi_unconnect_txt = (TextView) rootView
				.findViewById(R.id.wifi_unconnect_txt);
		wifi_info_txt = (TextView) rootView.findViewById(R.id.wifi_info_txt);
		wifi_ip_txt = (TextView) rootView.findViewById(R.id.wifi_ip_txt);
		wifi_img = (ImageView) rootView.findViewById(R.id.wifi_img);
		wifi_control = (Button) rootView.findViewById(R.id.btn_openorclose);
		wifi_img.setBackgroundResource(R.drawable.wifi_unconnect);

		wifi_control.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				is_wifi_state = !is_wifi_state;
				setCheckstyle(is_wifi_state);
				if (is_wifi_state) {
					String ip = WifiUtils.getHostIp();
					// Without an address the server is not started and the user is sent to Wi-Fi
					// settings, leaving is_wifi_state true until onResume resets it.
					if (ip.length() == 0) {
						ResourceManager.is_wifi_connected = false;
						startActivity(new Intent(
								android.provider.Settings.ACTION_WIFI_SETTINGS));
					} else {
						ResourceManager.is_wifi_connected = true;
						ResourceManager.wifiTrans.recvBroadcast();
						HttpServer.startHttp();
						startwifi();
					}
				} else {
					HttpServer.stopHttp();
				}

				// Stores 1201 when switched on and 1202 when switched off under the HTTPSERVER
				// key.
				SharedPreferences settings = getActivity()
						.getSharedPreferences("HTTPSERVER",
								android.content.Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				if (is_wifi_state) {
					editor.putInt("HTTPSERVER", 1201);
				} else {
					editor.putInt("HTTPSERVER", 1202);
				}
				editor.commit();
			}
		});
		return rootView;
	}

	/**
	 * The field drives texts, colors and images, while the argument drives which help lines are
	 * visible.
	 */
	private void setCheckstyle(boolean is_wifi_state2) {
		wifi_state_txt
				.setText(is_wifi_state ? getString(R.string.http_connect)
						: getString(R.string.http_unconnect));
		wifi_control.setText(is_wifi_state ? getString(R.string.close)
				: getString(R.string.open));
		wifi_control
				.setTextColor(is_wifi_state ? getResources().getColor(
						R.color.http_helptxt_color) : Color.WHITE);
		wifi_control
				.setBackgroundResource(is_wifi_state ? R.drawable.btn_http_close_selector
						: R.drawable.btn_http_open_selector);
		wifi_img.setBackgroundResource(is_wifi_state ? R.drawable.wifi_connect
				: R.drawable.wifi_unconnect);
		if (!is_wifi_state2) {
			wifi_unconnect_txt.setVisibility(View.VISIBLE);
			wifi_info_txt.setVisibility(View.INVISIBLE);
			wifi_ip_txt.setVisibility(View.INVISIBLE);
		} else {
			wifi_unconnect_txt.setVisibility(View.INVISIBLE);
			wifi_info_txt.setVisibility(View.VISIBLE);
			wifi_ip_txt.setVisibility(View.VISIBLE);
		}
	}

	protected final int GET_WIFI_IP_SUCC = 0;
	protected final int GETING_WIFI_IP = 1;
	/**
	 * Created with the looper of the constructing thread, so startwifi, when run from a timer
	 * thread, changes views only through these messages.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_WIFI_IP_SUCC:
				wifi_unconnect_txt.setVisibility(View.INVISIBLE);
				wifi_ip_txt.setVisibility(View.VISIBLE);
				wifi_info_txt.setVisibility(View.VISIBLE);
				wifi_info_txt.setText(getString(R.string.wifi_info));
				wifi_ip_txt.setText("http://" + wifi_ip + ":8000");
				break;
			case GETING_WIFI_IP:
				wifi_unconnect_txt.setVisibility(View.INVISIBLE);
				wifi_info_txt.setVisibility(View.VISIBLE);
				wifi_info_txt.setText(getString(R.string.ip_loading));
				break;
			}
		}
	};

	protected void startwifi() {
		if (isDestory) {
			return;
		}
		String ip = WifiUtils.getHostIp();
		// Each retry uses a new Timer, cancelled inside its task so its background thread ends
		// after the one run.
		if (ip == null || ip.length() == 0) {
			handler.sendEmptyMessage(GETING_WIFI_IP);

			// Poll again until the device has an address
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					startwifi();
				}
			};
			timer.schedule(task, 500);
		} else {
			wifi_ip = ip;
			handler.sendEmptyMessage(GET_WIFI_IP_SUCC);
		}
	}

	@Override
	public void onDestroy() {
		isDestory = true;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().supportInvalidateOptionsMenu();
		// The button shows "on" only when Wi-Fi was seen connected and the server reports running.
		if (ResourceManager.is_wifi_connected && HttpServer.isRunning()) {
			is_wifi_state = true;
			setCheckstyle(is_wifi_state);
			startwifi();
		} else {
			is_wifi_state = false;
			setCheckstyle(is_wifi_state);
		}
	}
}
