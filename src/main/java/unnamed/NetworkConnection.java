/*
 * Holds one socket connection to the game server, plus a sender and a reader thread that use its
 * streams. connect does work only when not yet connected or when the address changes, and
 * disconnects the old link first. It opens the socket with no send delay, keep-alive off, a
 * 5-second linger and 2 KB send / 5 KB receive buffers. It then hands the output stream to a
 * PacketSender and the input stream to a PacketReader. sendPacket queues outgoing packets through
 * the sender. onPacketReceived passes received codes to the sender as acknowledgements. The socket
 * field is static, so every instance shares one connection.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

//游戏服务器连接类
public final class NetworkConnection
{
	//连接收发包容器
	private static SocketConnection socket = null;
	//接收包
	private InputStream input = null;
	//发送包
	private OutputStream output = null;
	//发送线程
	public PacketSender writer = null;
	//接收线程
	public PacketReader reader = null;
	//连接状态
	public boolean connected = false;
	//游戏服务器连接地址   
	private String host = "";
	
	/** 不写日志的包编号表 */
	public final int[] unloggedTypes = { 0x08 , 0x09 , 0x35 , 0x186 , 0x184 , 0x22 , 0x166 };			   
	
	/** 超时重发包编号表 */
	public final int[] resendTypes =  { 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0xb,
        0xc, 0xd, 0xe, 0xf, 0x15, 0x16, 0x17, 0x18,
        0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27,
        0x156, 0x157, 0x158, 0x159, 0x15a, 0x143, 0x15,
        0x40, 0x24, 0x25, 0x26, 0x28, 0x18, 0x162, 0x161,
        0x166, 0x4a };
	
	/**
	 * The received code is passed to the sender's onAck. A writer must exist, so connect has to
	 * have succeeded first.
	 */
	public final void onPacketReceived( int code )
	{
		//加入到游戏服数据发包线程并发包队列中
		this.writer.onAck( code );
	}
	
	//连接游戏服
	public final void connect( String serverIP ) throws Exception
	{
		//判断是否尚未连接到游戏服或者游戏服地址与当前连接地址不同
		if ( !this.connected || !this.host.equals( serverIP ) ) 
		{
			// The old socket, streams and threads are closed before the new connection is opened.
			if ( this.connected )
				this.disconnect();
			//设置服务器地址
			this.host = serverIP;
			//通过连接收发包容器连接游戏服务器
			NetworkConnection.socket = ( SocketConnection ) Connector.open( this.host );
			//立即发送信息
			NetworkConnection.socket.setSocketOption( SocketConnection.DELAY , 0 );
			//关闭保活
			NetworkConnection.socket.setSocketOption( SocketConnection.KEEPALIVE , 0 );
			//关闭时等待5秒
			NetworkConnection.socket.setSocketOption( SocketConnection.LINGER , 5 );
			//发送缓存区
			NetworkConnection.socket.setSocketOption( SocketConnection.SNDBUF , 2048 );
			//接收缓存区
			NetworkConnection.socket.setSocketOption( SocketConnection.RCVBUF , 5 * 1024 );
			//获取服务器的输入流的代码
			this.input = ( (InputConnection) NetworkConnection.socket ).openInputStream();
			//建立网络连接的输出流
			this.output = ( (OutputConnection) NetworkConnection.socket ).openOutputStream();
			//开启服务器线程发送信息到服务器
			this.writer = new PacketSender( this , this.output );
			//开启服务器线程接受服务器传来的信息
			this.reader = new PacketReader( this , this.input );
			System.currentTimeMillis();
			//申请垃圾回收(以及内存释放相关)
			System.gc();
			//连接状态
			this.connected = true;
		}
	}
	
	//传递数据包至游戏服
	public final void sendPacket( int packetCode , String content )
	{
		// Enqueue failures, including calls made before connect creates a writer, are printed and
		// not passed on.
		try
		{
			//加入发送队列
			this.writer.enqueue( packetCode , content );
		}catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	//断开服务器连接
	public final void disconnect() throws Exception
	{
		// The threads are shut down before the streams and socket they read and write are closed.
		if ( this.writer != null )
			this.writer.shutdown();
		if ( this.reader != null )
			this.reader.shutdown();
		if ( this.input != null )
			this.input.close();
		if ( this.output != null )
			this.output.close();
		if ( socket != null )
			socket.close();
		System.currentTimeMillis();
		this.reader = null;
		this.input = null;
		this.writer = null;
		this.output = null;
		// Clearing connected makes the next connect open a new socket, even to the same address.
		this.connected = false;
		GameUtils.logMessage( "=> Connection Close <=" );
	}
}
