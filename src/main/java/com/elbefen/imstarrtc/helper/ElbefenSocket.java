/*
 * Sends one text line to a fixed host and port and reads back a reply, reusing one kept socket
 * between calls and falling back to a one-off socket while another call holds it. The synchronized
 * block at the start of socketGetData and GZIPReadLineSocket claims the kept socket by setting
 * isreading and stamping readtime, and the call clears isreading when it ends. The compressed
 * variants read a header line beginning with "+" and a byte count, take that many bytes through
 * readBody, and hand them to DataDispose. closeKeepSocket drops the kept socket on idle timeout,
 * on an empty reply and on errors.
 */
package com.elbefen.imstarrtc.helper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Scanner;

public class ElbefenSocket {		
	//长连接
	public long intertime=110000;    //长链接过程中，如果约110秒内未使用，清除此链接
	/**
	 * Starts at 0, so the first call also passes the idle check and calls closeKeepSocket, which
	 * does nothing while keepsc is null.
	 */
	public long readtime=0;          //最后一次访问此端口时间
	public Socket keepsc=null;
	/**
	 * Set under the lock when a call claims the kept socket but cleared outside it when the call
	 * ends, so it is volatile for the next caller's check to see it.
	 */
	public volatile boolean isreading=false;   //是否正在访问
	
	public String ipadd="";
	public PrintWriter outs;
	public int port=0;
	
	public ElbefenSocket(String _ipadd,int _port){
		this.ipadd=_ipadd;
		this.port=_port;
	}
	
	/**
	 * Returns the first reply line. It returns an empty string when an exception ends the
	 * exchange, and null when the retry on a new socket also reads end of stream.
	 */
	public String socketGetData(String line,int timeout){
		BufferedReader rd;
		String data="";
		try {
			// The checks and the claim of the kept socket are one step, so two callers never share it.
			boolean busy;
			synchronized(this){
				// Math.abs also catches a clock set backwards. Example: readtime 0 against the
				// current time differs by far more than 110000 ms, so the socket is closed first.
				if(Math.abs(System.currentTimeMillis()-readtime)>intertime){
					closeKeepSocket();  //关闭长连接
					isreading=false;    //重新读取
				}
			
				if(keepsc!=null&&!isreading){   //a kept socket in use may still be connecting
					if(!keepsc.isConnected()){
						closeKeepSocket();  //关闭长连接
						isreading=false;    //重新读取
					}
				}
				
				// busy is copied out so the branch below acts on the value seen under the lock,
				// not on a later one.
				busy=isreading;
				if(!busy){
					isreading=true;
					readtime=System.currentTimeMillis();   //设定连接时间
				}
			}
				//如果正在读取需求。开一个单独连接以提供服务。
				if(busy){
					// The kept socket stays with its owner, and this call connects, sends and
					// closes on its own.
					return ElbefenSocket.singleSocketGetData(ipadd, port, line,timeout);
				}else{
					//客户端发送的消息
				    if(keepsc==null){
				    	keepsc = new Socket();   //socket初始化
						InetSocketAddress socketAddress = new InetSocketAddress(ipadd,port);
						keepsc.connect(socketAddress,timeout);
					}
				    
					PrintWriter outss= new PrintWriter(keepsc.getOutputStream());
					outss.print(line+"\r\n");
					outss.flush();
					rd = new BufferedReader(new InputStreamReader(keepsc.getInputStream()));		
					data=rd.readLine();					  
				}
		
			 try { //读取数据如果是null.断掉。
		          // A null reply means the peer closed the reused socket, and an empty one is
		          // treated the same. One retry runs on a new socket, and its result stands even
		          // if it is empty again.
		          if(data==null||data.isEmpty()){
		        	  //未读取到数据。重来。
		        	  closeKeepSocket();  //关闭长连接
		        	  keepsc = new Socket();   //socket初始化
		 			  InetSocketAddress socketAddress = new InetSocketAddress(ipadd,port);
		 			  keepsc.connect(socketAddress,timeout);
		 			  
		 			PrintWriter outss= new PrintWriter(keepsc.getOutputStream());
		 			outss.print(line+"\r\n");
		 			outss.flush();
		          	rd = new BufferedReader(new InputStreamReader(keepsc.getInputStream()));		
		 			data=rd.readLine();		
		          }
			 }catch (Exception e) { e.printStackTrace(); data="";  closeKeepSocket(); }
		 } catch (Error e) { e.printStackTrace();
		 } catch (Exception e) { e.printStackTrace(); data="";  closeKeepSocket();
		 } 
		 // Releases the claim after both kept-socket paths and after a caught exception. The busy
		 // path returned earlier and never held the claim.
		 isreading=false;
		 return data;
	}
	
	/**
	 * Returns "" if connect or write throws, or null if the peer closes without sending a line.
	 */
	public static String singleSocketGetData(String _ipadd,int _port,String line,int timeout){
		Socket sc=null;
		BufferedReader rd;
		String data="";
		try{
			sc = new Socket();   //socket初始化
			InetSocketAddress socketAddress = new InetSocketAddress(_ipadd,_port);
			sc.connect(socketAddress,timeout);
			
			//客户端发送的消息
			PrintWriter outss= new PrintWriter(sc.getOutputStream());
			outss.print(line+"\r\n");
			outss.flush();

			rd = new BufferedReader(new InputStreamReader(sc.getInputStream()));		
			data=rd.readLine();	
			sc.close();
		}catch (Exception e) { e.printStackTrace();
			try{ sc.close(); }catch (Exception ex) {}
		}
		
		return data;
	}
	
	//压缩读取数据。并且是以行读取的模式。
	private byte[] GZIPReadLineSocket(String line,int timeout){
		byte[] data=null;
		
		try {
			boolean busy;
			synchronized(this){
				if(Math.abs(System.currentTimeMillis()-readtime)>intertime){
					closeKeepSocket();  //关闭长连接
					isreading=false;    //重新读取
				}
				
				if(keepsc!=null&&!isreading){   //a kept socket in use may still be connecting
					if(!keepsc.isConnected()){
						closeKeepSocket();  //关闭长连接
						isreading=false;    //重新读取
					}
				}
				
				busy=isreading;
				if(!busy){
					isreading=true;
					readtime=System.currentTimeMillis();   //设定连接时间
				}
			}
				//如果正在读取需求。开一个单独连接以提供服务。
				if(busy){
					return singleGZIPReadLineSocket(ipadd, port, line,timeout);
				}else{
					//客户端发送的消息
				    if(keepsc==null){
				    	keepsc = new Socket();   //socket初始化
						InetSocketAddress socketAddress = new InetSocketAddress(ipadd,port);
						keepsc.connect(socketAddress,timeout);
					}
				    
					PrintWriter outss= new PrintWriter(keepsc.getOutputStream());
					outss.print(line+"\r\n");
					outss.flush();
					
					InputStream is=keepsc.getInputStream();
					byte[] buf=new byte[1];
					StringBuilder sb=new StringBuilder();
					
					do{
						is.read(buf);
						sb.append(new String(buf));
						if(buf[0]=='\n'){
							break;
						}else if(sb.length()>100){
							break;
						}
					}while(true);
					
					if(sb.length()>100){
		        	  closeKeepSocket();  //关闭长连接
		        	  keepsc = new Socket();   //socket初始化
		 			  InetSocketAddress socketAddress = new InetSocketAddress(ipadd,port);
		 			  keepsc.connect(socketAddress,timeout);
		 			  
		 			 PrintWriter outsss= new PrintWriter(keepsc.getOutputStream());
		 			outsss.print(line+"\r\n");
		 			outsss.flush();
		 			 
		 			 is=keepsc.getInputStream();
		 			buf=new byte[1];
		 			sb=new StringBuilder();
						
					do{
						is.read(buf);
						sb.append(new String(buf));
						if(buf[0]=='\n'){
							break;
						}else if(sb.length()>100){
				        	readtime=0;   isreading=false;    //重新读取
							return null;
						}
					}while(true);
		          }
					
					
					//首行格式为"+ 长度"，随后读取该长度的压缩数据。
					String head=sb.toString();
					// A header not starting with "+" leaves data null, so null is returned and the
					// socket is kept. Example: for "+ 512\n", next() skips "+", nextInt() gives
					// 512, and readBody reads exactly 512 bytes.
					if(head.startsWith("+")){
						Scanner sr=new Scanner(sb.toString());
						sr.next();    //略过首个。
						int size=sr.nextInt();
						data=readBody(is,size);
					}
					
				}

		 } catch (Exception e) { e.printStackTrace();
		 		// Any failure drops the kept socket and releases the claim, so the next call
		 		// reconnects.
		 		closeKeepSocket();
				isreading=false;
		 		return null;
		 } 
		 isreading=false;
		 return data;
	}
	
	/**
	 * Same header-and-body exchange on a one-off socket with no retry. An overlong header, a
	 * failed read or any exception returns null.
	 */
	private static byte[] singleGZIPReadLineSocket(String _ipadd,int _port,String line,int timeout){
		Socket sc=null;
		byte[] data=null;
		try{
			sc = new Socket();   //socket初始化
			InetSocketAddress socketAddress = new InetSocketAddress(_ipadd,_port);
			sc.connect(socketAddress,timeout);
			
			//客户端发送的消息
			PrintWriter outss= new PrintWriter(sc.getOutputStream());
			outss.print(line+"\r\n");
			outss.flush();
			
			InputStream is=sc.getInputStream();
			byte[] buf=new byte[1];
			StringBuilder sb=new StringBuilder();
			
			do{
				is.read(buf);
				sb.append(new String(buf));
				if(buf[0]=='\n'){
					break;
				}else if(sb.length()>100){
					sc.close();
					return null;
				}
			}while(true);
			//首行格式为"+ 长度"，随后读取该长度的压缩数据。
			String head=sb.toString();
			if(head.startsWith("+")){
				Scanner sr=new Scanner(sb.toString());
				sr.next();    //略过首个。
				int size=sr.nextInt();
				data=readBody(is,size);
			}

			sc.close();
			sc=null;
		}catch (Exception e) { e.printStackTrace();
			try{ sc.close(); }catch (Exception ex) {}
			return null;
		}
		
		return data;
	}
	
	//按首行给出的长度读取数据，数据按实际到达的量分块存放。
	private static byte[] readBody(InputStream is,int size) throws IOException{
		if(size<0){
			throw new IOException("invalid length: "+size);
		}
		// The starting capacity is capped so a large announced size is not allocated up front.
		ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(size,8192));
		byte[] chunk=new byte[8192];
		int remaining=size;
		while(remaining>0){
			int n=is.read(chunk,0,Math.min(chunk.length,remaining));
			if(n<0){
				throw new IOException("unexpected end of stream");
			}
			out.write(chunk,0,n);
			remaining-=n;
		}
		return out.toByteArray();
	}
	
	 public String socketGetGZIPToString(String line,int timeout){
		// The "regzip " prefix is added here, so callers pass the bare request.
		byte[] data=GZIPReadLineSocket("regzip "+line,timeout);
		return DataDispose.decompressionGZIPToString(data);
	}
	
	public static String singleSocketGetGZIPToString(String _ipadd,int _port,String line,int timeout){
		byte[] data=singleGZIPReadLineSocket(_ipadd,_port,"regzip "+line,timeout);
		return DataDispose.decompressionGZIPToString(data);
	}
	
	/**
	 * Each shutdown and close step has its own catch, so a failure in one does not skip the next.
	 * keepsc is set to null in every case so the next use connects afresh.
	 */
	public void closeKeepSocket() {
        try {
	        if(keepsc!=null){
	        	try {	if(keepsc != null){	if(!keepsc.isInputShutdown()&&keepsc.isConnected()){	keepsc.shutdownInput();	}	}	} catch (Exception ex) {}
	  				
	  			try {   if(keepsc!=null&&keepsc.isConnected()){if(!keepsc.isOutputShutdown()){keepsc.shutdownOutput();}} } catch (Exception ex) {}
	  			
	  			try{	if(keepsc.getInputStream()!=null&&keepsc.isConnected()){keepsc.getInputStream().close();}	}   catch (Exception ex) {}
	            	  
	  			try{	if(keepsc.getOutputStream()!=null&&keepsc.isConnected()){keepsc.getOutputStream().close();}	}   catch (Exception ex) {}
	
	  			if(keepsc!=null){keepsc.close();}//关闭socket  
	          }
        } catch (Exception e) { e.printStackTrace();  }
	        
		keepsc=null; 
	}
}
