package com.quasarel.messengerpal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quasarel.messengerpal.menu.MenuChatting;
import com.quasarel.messengerpal.menu.MenuChattingRoom;
import com.quasarel.messengerpal.menu.MenuTalkDetail;
import com.quasarel.messengerpal.menu.MenuTalkReplyGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;

public class SnConnection {
    private Socket nsocket;         // Network Socket
    private InputStream nis;        // Network Input Stream
    private OutputStream nos;       // Network Output Stream
    private Context context;
    
    private long checkIntervalTime = 150000L;//2.5 mins
    static boolean is_active = false;
    private boolean this_is_active = false;
    private long lastTime;
    
    public SnConnection(Context current){
    	context = current;
    	is_active = true;
    }
    
    public void intervalCheck(){
    	Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		      
		    	try {
					Thread.sleep(checkIntervalTime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
		    	
		    	while(is_active && MainApplication.isForeground && this_is_active){
		    		
		    		// keep-alive packet
		    		String data_QEP = '\u0001'+"QEP"+'\u0001';
		    		SendDataToNetwork(data_QEP);
		    		
		        	try {
						Thread.sleep(checkIntervalTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    	}
		    }
		});
		thread.start();
    }
        
    /**
     * 서버붙기 작업을 시작한다.
     */
    private void setSession(){
    	lastTime = System.currentTimeMillis()/1000;
    	if(is_active && MainApplication.isForeground && this_is_active){
    		SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
    		String token = shPref.getString("token", "");
    		String user_id = shPref.getString("user_id", "");
    		
    		String data = "user_id="+user_id+"&agent_type="+SnConfig.AGENT_TYPE+"&token="+token;
    		SendDataToNetwork('\u0001'+"RQS"+'\u0001'+data);
    	}
		
    }
    
    //소켓을 만든다.
    @SuppressWarnings("unused")
	public void execute() {
	    	
	    	this_is_active = true;
	    	
	    	Handler mHandler = new Handler(){
	    		@Override
	    		public void handleMessage(Message msg)
	    		{
	    			super.handleMessage(msg);
	    			
	    			onProgressUpdate((byte[])msg.obj);
	    		}
	    		
	    	};
	    	
			Thread socketThread = new Thread(new Runnable() {
				public void run() {
					try {

						Log.i("AsyncTask", "doInBackground: Creating socket");		    		
						
						String msg_server = CommonFunc.getMsgServer(context, "msg_server");
						String msg_port = CommonFunc.getMsgServer(context, "msg_port");	
						
						int portNumber = SnConfig.MSG_PORT_NUM;
						try
						{
							portNumber = Integer.parseInt(msg_port);
						}
						catch(Exception e){
							
						}
						
						InetSocketAddress sockaddr = new InetSocketAddress(msg_server, portNumber);
				
						// Create a new Socket instance and connect to host
						nsocket = new Socket();
						nsocket.connect(sockaddr, 7000); //7 second connection timeout
					
						if (nsocket.isConnected()) {
							nis = nsocket.getInputStream();
							nos = nsocket.getOutputStream();
							
							Log.i("AsyncTask", "doInBackground: Socket created, streams assigned");
							Log.i("AsyncTask", "doInBackground: Waiting for inital data...");
							
				
					    		setSession();
					    		
					    		intervalCheck();
								
								byte[] buffer = new byte[4096];
								ByteArrayOutputStream frame = new ByteArrayOutputStream();
								int read = nis.read(buffer, 0, 4096); // This is blocking
								while (read != -1 && is_active) {
									// A message ends with byte 0xFF; one read may hold several messages or part of one.
									for (int i = 0; i < read; i++) {
										frame.write(buffer[i]);
										if (buffer[i] != (byte)-1) continue;
										// publish the result
										Message msg = mHandler.obtainMessage();
										msg.obj = frame.toByteArray();
										mHandler.sendMessage(msg);
										frame.reset();
									}
									
									Log.i("AsyncTask", "doInBackground: Got some data");
									
									read = nis.read(buffer, 0, 4096); // This is blocking
								}

							}
							
							
						} catch (IOException e) {
				    		e.printStackTrace();
				    		Log.i("AsyncTask", "doInBackground: IOException");
						} catch (Exception e) {
				    		e.printStackTrace();
				    		Log.i("AsyncTask", "doInBackground: Exception");
						} finally {
				    		try {
				    			nsocket.close();
				    			nis.close();
				    			nos.close();
				    		}catch (IOException e) {
								e.printStackTrace();
							}catch (Exception e) {
								e.printStackTrace();
							}
			    			Log.i("AsyncTask", "doInBackground: Finished");
					    }
				    }
				});
				socketThread.start();
	}

    /**
	 * 서버로 데이터를 전송한다.
     */
	public void SendDataToNetwork(String cmd) {
		try {
			if (nsocket.isClosed()) {
				Log.i("AsyncTask", "SendDataToNetwork: Cannot send message. Socket is closed");
			} else {
				Log.i("AsyncTask", "SendDataToNetwork: Writing received message to socket");
				
				ByteBuffer outByteBuffer = ByteBuffer.allocate(cmd.getBytes().length+2);
			
				outByteBuffer.put((byte)0);
				outByteBuffer.put(cmd.getBytes());
				outByteBuffer.put((byte)-1);
				
				nos.write(outByteBuffer.array());
				
				nos.flush();
			}
		}catch (Exception e) {
			Log.i("AsyncTask", "SendDataToNetwork: Message send failed. Caught an exception");
		}
	}
	
	//받은 데이터가 있으면 실행
    private void onProgressUpdate(byte[]... values) {
   		if (values.length > 0) {
       	 	boolean isNewMsg = true;
       		Log.i("AsyncTask", "onProgressUpdate: " + values[0].length + " bytes received.");
       		lastTime = System.currentTimeMillis()/1000;
       		
       		if(values[0].length >= 7){
	   			lastTime = System.currentTimeMillis()/1000;
	   			
	   			String data = new String(values[0]);
   				
   				String command = data.substring(2, 5);
   				String contents = data.substring(6, data.length()-1);
   				
   				if(command.equalsIgnoreCase("MSC") || command.equalsIgnoreCase("MRC")){
       				if(MenuChattingRoom.curActivity != null){
	       				Map<String, String> query = null;
	       				String room_id = "0";
	       				try {
	       					query = CommonFunc.getUrlParameters(contents);
	   		   				room_id = CommonFunc.getMapValue(query, "room_id", "0");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
	   		   			if(room_id.equalsIgnoreCase(MenuChattingRoom.curActivity.room_id)){
	   		   				if(command.equalsIgnoreCase("MSC")){
	   		   					MenuChattingRoom.curActivity.newMsg();
	   		   				}
	   		   				else if(command.equalsIgnoreCase("MRC")){
	   		   					MenuChattingRoom.curActivity.readMsg();
	   		   				}
	   		   				
	   		   				isNewMsg = false;
	   		   			}
   		   			}
       				
       				if(command.equalsIgnoreCase("MSC")){
       					if(isNewMsg){
       						if(MenuChatting.curActivity != null){
       							MenuChatting.curActivity.refresh_check();
       						}
       					}
       					
       					if(isNewMsg && MainTabActivity.curActivity != null){
       						MainTabActivity.curActivity.alert_noti();
       					}
       				}
       			}
       			else if(command.equalsIgnoreCase("FRQ")){
       				if(MainTabActivity.curActivity != null){
	   		   			MainTabActivity.curActivity.alert_noti();
	       			}
       			}
       			else if(command.equalsIgnoreCase("REP")){
       				String user_id = "0";
       				String talk_id = "0";
       				String reply_group = "0";
       				
       				try {
						Map<String, String> query = CommonFunc.getUrlParameters(contents);
						user_id = CommonFunc.getMapValue(query, "user_id", "0");
						talk_id = CommonFunc.getMapValue(query, "talk_id", "0");
						reply_group = CommonFunc.getMapValue(query, "reply_group", "0");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
       				
       				Boolean isShow = false;
       				
       				//1. 채팅방 체크
       				if(MenuTalkReplyGroup.curActivity != null){
       					MenuTalkReplyGroup.curActivity.newMsg(user_id, talk_id, reply_group);
       					
       					isShow = true;
       				}
       				
       				//2. 톡글 체크
       				if(MenuTalkDetail.curActivity != null){
       					MenuTalkDetail.curActivity.newMsg(user_id, talk_id, reply_group);
       					
       					isShow = true;
       				}
       				//3. 톡 리스트
       				if(MainTabActivity.curActivity != null){
       					MainTabActivity.curActivity.alert_noti();
   					}
       				
       				if(isShow && MainTabActivity.curActivity != null){
       					MainTabActivity.curActivity.checkNoti = true;
   					}
       			}
       		}
        }
    }

    /**
     * 서버 호출을 끊는다.
     */
    public void reConnectCheck(){
    	try {
    		if (!nsocket.isClosed()) {
    			String data_OUT = '\u0001'+"OUT"+'\u0001';
    			SendDataToNetwork(data_OUT);
    		}
		} catch (Exception e) {
			
		}
	    
    	is_active = false;
    	this_is_active = false;
    }
    
    /**
     * 서버 접속을 끊는다.
     */
    public void snDisConnection(){
    	this_is_active = false;
    	is_active = false;
    	
    	String data_OUT = '\u0001'+"OUT"+'\u0001';
		SendDataToNetwork(data_OUT);
    	
    	try {
			nis.close();
			nos.close();
			nsocket.close();
		}catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
}
