/*
 * Immutable record of a server's IP, port and description, with IP and port kept as strings. Each
 * constructed instance adds itself to a static registry. A fixed set of predefined servers is
 * built as constants when the class is initialized.
 */
package com.ixnotia.server;

import java.util.Vector;

/**
 * 定义可以切换的服务器的地址
 *
 */
public class ServerInfo {
	//这个服务器包括:IP地址、端口号、服务器描述信息
	private final String serverIp;
	private final String serverPort;
	private final String serverDes;
	
	/**
	 * 为三个私有属性赋值，并登记到服务器列表
	 * @param serverIp
	 * @param serverPort
	 * @param serverDes
	 */
	public ServerInfo(String serverIp,String serverPort,String serverDes){
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.serverDes = serverDes;
		// Every instance, including ones built outside this class, is added here and never
		// removed.
		registry.addElement(this);
	}
	
	/**
	 * Must stay above the constants, because static initializers run in textual order and the
	 * constructors below need this list to be non-null already.
	 */
	private static Vector<ServerInfo> registry = new Vector<ServerInfo>();
	
	//可用服务器列表
	//音视频服务器地址
	public static final ServerInfo xingheVideoServer = new ServerInfo("203.0.113.1", "55060","星河音视频服务器");
	//音视频服务器地址
	public static final ServerInfo anjiaVideoServer = new ServerInfo("203.0.113.2", "55060","安家音视频服务器");
	
	//应用服务器地址
	public static final ServerInfo xingheAppServer = new ServerInfo("203.0.113.3","8099","星河应用服务器");
	//华为测试服务器
	public static final ServerInfo xingheHuaweiTestServer = new ServerInfo("203.0.113.4","8099","星河华为测试服务器");
	//应用服务器地址
	public static final ServerInfo anjiaAppServer = new ServerInfo("203.0.113.5","8099","安家应用服务器");
	//应用服务器地址
	public static final ServerInfo qingmuAppServer = new ServerInfo("203.0.113.6","8099","青木应用服务器");
	//新加坡应用服务器地址
	public static final ServerInfo singaporeTalkNestServer = new ServerInfo("203.0.113.7","8099","新加波TalkNest应用服务器");
	//应用服务器地址
	public static final ServerInfo yuanshanAppServer = new ServerInfo("203.0.113.8","8099","远山应用服务器");

	public String getServerIp() {
		return serverIp;
	}

	public String getServerPort() {
		return serverPort;
	}


	/**
	 * Also shows serverDes, which has no getter.
	 */
	@Override
	public String toString() {
		return "ServerContainer{" +
				"serverIp='" + serverIp + '\'' +
				", serverPort='" + serverPort + '\'' +
				", serverDes='" + serverDes + '\'' +
				'}';
	}
}
