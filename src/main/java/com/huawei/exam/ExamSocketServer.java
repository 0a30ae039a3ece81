/*
 * Runs a TCP server that passes client bytes to a Command handler and writes its replies back.
 * start blocks accepting connections while bRev is set, and hands each socket to its own SocketRev
 * thread. Each thread reads chunks of up to 1024 bytes. rcvMode decides whether a chunk is split
 * into CRLF-separated text commands or passed whole, while sndMode only decides how replies are
 * logged. All threads share the one Command instance.
 */
package com.huawei.exam;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TimerTask;

public class ExamSocketServer {
	
	private WorkModeEnum rcvMode = WorkModeEnum.WORK_MODE_ASCII;//Socket的数据方式
	private WorkModeEnum sndMode = WorkModeEnum.WORK_MODE_ASCII;
	private int port = 5555;//Socket端口
	private Command cmd = null;//实际命令处理对象
	private ServerSocket ss = null;//Socket处理对象
	private boolean bRev  = true;//Socket服务启动启动标识
	
	public ExamSocketServer(Command cmd) {
		this(cmd,5555,WorkModeEnum.WORK_MODE_ASCII,WorkModeEnum.WORK_MODE_ASCII);
	}
	
	public ExamSocketServer(Command cmd,int port) {
		this(cmd,port,WorkModeEnum.WORK_MODE_ASCII,WorkModeEnum.WORK_MODE_ASCII);
	}
	
	public ExamSocketServer(Command cmd,int port, WorkModeEnum rcvMode, WorkModeEnum sndMode){
		this.cmd = cmd;
		this.port = port;
		this.rcvMode = rcvMode;
		this.sndMode = sndMode;
	}
	
	
	private void stop() {
		bRev = false;
	}
	
	public void start() {
		Socket st = null;
		try{
			//监听并接收请求
			ss = new ServerSocket(port);//监听指点端口
			System.out.println("listen port "+port);
			// accept blocks, so bRev is checked again only after a new client connects.
			while(bRev){
				st = ss.accept();//返回Socket对象实例
				new Thread(new SocketRev(st)).start();//循环监听
			}
		}catch(Exception e){
			System.out.println("System can't start");
			System.out.println(e.getMessage());
		}finally{
			try{
				if(null != st)
					st.close();
				if(null != ss)
					ss.close();
			}catch(Exception e){}
		}
	}
	
	//处理socket任务的线程
	private class SocketRev extends TimerTask{
		private Socket st;
		private String ip;
		private int cport;
		
		public SocketRev(Socket st) {
			this.st = st;
			ip = st.getInetAddress().getHostAddress();
			cport = st.getPort();
		}
		
		public void run() {
			System.out.println("client("+ip+":"+cport+") connected");
			
			BufferedInputStream br = null;
			BufferedOutputStream pw = null;
			try{
				//获取网络流
				br = new BufferedInputStream(st.getInputStream());
				pw = new BufferedOutputStream(st.getOutputStream());
				int len = -1;
				byte[] bh = new byte[1024];
				//读取输入流并处理
				while(-1 != (len = br.read(bh, 0,bh.length))){
					// A read of exactly four bytes equal to QUIT in any case, such as quit, ends
					// the whole JVM for every client. QUIT followed by CRLF is six bytes, so it is
					// passed on as a command.
					if(isQuit(bh,len)){
						System.out.println("system exit");
						System.exit(0);
					}
					byte[] opContent = new byte[len];
					System.arraycopy(bh, 0, opContent, 0, len);
					opCmdContent(opContent,pw);
				}
			}catch(Exception e){}
			finally{
				try{
					if(null != br)
						br.close();
					if(null != pw)
						pw.close();
				}catch(Exception e){}
			}
			System.out.println("client("+ip+":"+cport+") disconnected");
		}
		
		//处理命令内容
		private void opCmdContent(byte[] opContent,BufferedOutputStream pw){
			if((null == opContent) || (0 == opContent.length) || (null == pw))
				return;
			
			if(WorkModeEnum.WORK_MODE_ASCII == rcvMode){
				//数据进行分包处理
				String info = new String(opContent);
				// For example, A\r\n\r\nB gives A, then an empty piece that is skipped, then B;
				// each is handled and answered separately.
				String[] cmds = info.split("\r\n");
				for(int i=0;i<cmds.length;i++){
					if(cmds[i].length()>0){
						System.out.println(">>>"+cmds[i]);
						byte[] rst = cmd.command(cmds[i].getBytes());//命令处理器处理
						opRstContent(rst, pw);
					}
				}
			}else{
				System.out.print(">>>");
				printHexString(opContent);
				byte[] rst = cmd.command(opContent);//命令处理器处理
				opRstContent(rst, pw);
			}
		}
		
		//返回结果处理
		private void opRstContent(byte[] rst,BufferedOutputStream pw){
			// Null or empty results send nothing. Each reply is flushed at once, and write
			// failures are ignored.
			if((null == rst) || (0 == rst.length) || (null == pw))
				return;
			
			if(WorkModeEnum.WORK_MODE_ASCII == sndMode){
				System.out.println("<<<"+new String(rst));
			}else{
				System.out.print("<<<");
				printHexString(rst);
			}
			
			try{
				pw.write(rst,0,rst.length);
				pw.flush();
			}catch(Exception e){}
		}
		
		private boolean isQuit(byte[] b,int len) {
			if(4 == len){
				String info = new String(b,0,len).toUpperCase();
				if("QUIT".equals(info))
					return true;
			}
			return false;
		}
		
		private void printHexString(byte[] b) {
			for (int i = 0; i < b.length; i++) {
				// Masking with 0xFF stops sign extension, so byte -1 prints FF rather than
				// FFFFFFFF. Byte 10 gives a, which is padded to 0A.
				String hex = Integer.toHexString(b[i] & 0xFF);
				if (hex.length() == 1)
					hex = '0' + hex;
				System.out.print(hex.toUpperCase() + " ");
			}
			System.out.println();
		}
	}
}
