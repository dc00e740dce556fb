/*
 * Stores the chosen server IP and port as entries in a Properties file inside the application's
 * files directory, and reads them back. A single lazily built instance finds the Application by
 * reflection and fixes the file path before any other call. setServerInfo writes both keys, and
 * getServerIp and getServerPort read them. Each write reads the whole file, changes one key and
 * rewrites the file. Each read opens the file afresh, so no values are cached in memory.
 */
package com.ixnotia.server;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 
 *修改应用服务器配置的工具类
 */
public class ServerConfigUtil {
	//配置文件
	private File configFile = null;
	//配置文件路径，位于应用的文件目录下
	private static String configPath;
	
	//系统资源管理器
	private Resources resources;
	//应用的文件目录
	private String filesDir;
	//获取应用程序的上下文(Context)
	private Context context;
	
	/**
	 * Runs only once, when InstanceHolder is first loaded, so the context and the config path are
	 * set before getInstance returns.
	 */
	private ServerConfigUtil() {
		init();
	}

	/**
	 * The first call loads InstanceHolder, and class initialization builds exactly one instance
	 * without explicit locking.
	 */
	public static ServerConfigUtil getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		private static final ServerConfigUtil instance = new ServerConfigUtil();
	}
	
	/**
	 * 向文件中存入键值
	 * @param key
	 * @param value
	 */
	private void saveProperty(String key,String value){
		// Declared outside the try so that the finally block can close it even when store fails.
		OutputStream out = null;
		
		try{
			//如果文件不存在就创建文件夹
			if(configFile == null || !configFile.exists()){
				// Creates the parent directories and an empty file when needed, so the load below
				// has something to read; the results of mkdirs and createNewFile are ignored.
				configFile = new File(configPath);
				configFile.getParentFile().mkdirs();
				configFile.createNewFile();
			}
			
			//读取Properties文件到内存
			Properties p = new Properties();
			// Existing entries are loaded first so that put replaces only this key. For example,
			// saving app_server_port into a file that already holds app_server_ip keeps the IP.
			InputStream in = new FileInputStream(configFile);
			p.load(in);
			in.close();
			p.put(key, value);
			
			// Opening a FileOutputStream truncates the file, which is why the input stream is
			// closed before this point.
			out = new FileOutputStream(configFile);
			
			//参数1表示要存储值的集合，参数2表示文件注释字符串
			p.store(out,"尝试写入数据");
			Log.e("ChangeServerUtil", "================test========="+value) ;
			
		}catch (IOException e) {
			// The error is only logged, and the caller gets no signal, so setServerInfo still
			// returns 0.
			Log.e("ChangeServerUtil", "出错了 "+e.toString());
			e.printStackTrace();
		} finally {
			//关闭文件
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 在文件中查找键
	 * @param key
	 * @return
	 */
	private boolean hasProperty(String key) {
		boolean result = false;
		InputStream in = null;
		
		// Rebuilt from configPath on every call; getProperty then reuses this field to read the
		// same file.
		configFile = new File(configPath);
		//判断文件是否存在
		if (configFile.exists()) {
			//创建内存中的配置文件
			Properties p = new Properties();
			try {
				//创建一个文件的读取流
				in = new FileInputStream(configFile);
				//读取内存中的文件
				p.load(in);
				
				//键不存在时返回null
				String value = p.getProperty(key, null);
				if (value != null) {
					result = true;
				}
			} catch (Exception e) {
				// 读取失败时视为不存在
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.e("ChangeServerUtil", "文件不存在") ;
		}
		return result;
	}
	
	/**
	 * 根据键值对获取数据
	 * @param key
	 * @return
	 */
	private String getProperty(String key) {
		String result = null;
		// Reads the file twice, once in hasProperty and again here; a missing file, a missing key
		// or a read error all yield null.
		if (hasProperty(key)) {
			Properties p = new Properties();
			try {
				InputStream in = new FileInputStream(configFile);
				p.load(in);
				in.close();
				result = p.getProperty(key, null);
			} catch (Exception e) {
				// 读取失败时返回null
			}
		}
		return result;
	}
	
	/**
	 * 返回当前的应用程序上下文(Context)
	 * @return
	 */
	public static Application currentApplication() {
		// Stays null if any reflective step fails, and each failure is logged only by its
		// exception type.
		Application application = null;
		try {
			Class<?> clazz = Class.forName("android.app.ActivityThread");
			Method currentActivityThread = clazz.getMethod("currentActivityThread");
			// currentActivityThread is static, so the receiver passed is null.
			Object activityThread = currentActivityThread.invoke(null);
			Method getApplication = clazz.getMethod("getApplication");
			application = (Application) getApplication.invoke(activityThread);
		} catch (ClassNotFoundException e) {
			Log.e("ChangeServerUtil", "ClassNotFoundException") ;
		} catch (NoSuchMethodException e) {
			Log.e("ChangeServerUtil", "NoSuchMethodException") ;
		} catch (IllegalAccessException e) {
			Log.e("ChangeServerUtil", "IllegalAccessException") ;
		} catch (IllegalArgumentException e) {
			Log.e("ChangeServerUtil", "IllegalArgumentException") ;
		} catch (InvocationTargetException e) {
			Log.e("ChangeServerUtil", "InvocationTargetException") ;
		}
		return application;
	}

	/**
	 * 初始化上下文、系统资源管理器、配置文件路径
	 */
	private void init() {
		//通过应用程序内部上下文获取当前上下文
		getContext();

		//为系统资源管理器赋值
		resources = context.getResources();
		//获取应用的文件目录
		filesDir = context.getFilesDir().getAbsolutePath();
		
		//文件路径包括位置和文件名
		configPath = filesDir + "/.dmconfig_default.properties";
	}
	
	/**
	 * 设置服务器的IP和端口
	 * @param serverInfo
	 * @return
	 */
	public int setServerInfo(ServerInfo serverInfo){
		// Returns 0 when both writes were attempted and 1 when there is no context; the two keys
		// are saved by two separate read-and-rewrite passes.
		int result = 0;
		if (context == null) {
			result = 1;
			Log.e("ChangeServer", "Please init first!") ;
		} else {
			saveProperty("app_server_ip", serverInfo.getServerIp());
			saveProperty("app_server_port", serverInfo.getServerPort());
		}
		return result;
	}
	
	/**
	 * 获取应用程序的上下文
	 */
	public Context getContext() {
		// The first call caches the Application, and later calls return the same object.
		if (context == null) {
			context = currentApplication();
		}
		return context;
	}
	
	/**
	 * 获取服务器IP
	 * @return
	 */
	public String getServerIp() {
		String serverIp = null;
		if (context == null) {
			Log.e("ChangeServer", "Please init first!") ;
		} else {
			// Returns null if the file, the key or the read is missing or fails.
			serverIp = getProperty("app_server_ip");
		}
		return serverIp;
	}
	
	/**
	 * 获取服务器端口
	 * @return
	 */
	public String getServerPort() {
		String serverPort = null;
		if (context == null) {
			Log.e("ChangeServer", "Please init first!") ;
		} else {
			// The port comes back as the same string that was stored, and it is not parsed.
			serverPort = getProperty("app_server_port");
		}
		return serverPort;
	}
}
