/*
 * Runs a TCP server on port 8721 for a 3D client and serves each accepted connection with two
 * threads. One thread sends a match-description frame once and then a telemetry frame every 200
 * ms. The other parses incoming frames and stores their slope in AppContext. Every frame is 0xBD,
 * a four-byte big-endian total length, a type byte, then JSON. The threads share the match fields
 * set through the setters before a client connects, the live sensor values in AppContext, the
 * BlueToothActivity connection flags and the volatile stop flag.
 */
package com.evvito;

import com.evvito.context.AppContext;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class U3dServer implements Runnable { 
	private float speed = 0.0f;
	private int cad= 0;
	private int heart;
	private int power;
	private int matchId = 0;
	private long matchType = 0;
	private int userId=0;
	private User user;
	/**
	 * Rebuilt by each RequestReceiver from the current Bluetooth flags, so it holds the device
	 * list of the most recent connection.
	 */
	private int[] devices;
	private int roleType=1;
	private String matchMiles = "";
	private int matchLoop = 0;
	/**
	 * Volatile because every sender and receiver thread polls it; while true, the loops of new
	 * connections exit at once as well.
	 */
	private volatile boolean stop = false;
	
	
	
	@Override
	public void run() {
		// Never returns: after any IOException the outer loop closes the socket, waits 5 seconds
		// and binds the port again, while the inner loop accepts clients without end.
		ServerSocket serverSocket = null;
		while (true) { 
			try { 
				serverSocket = new ServerSocket(8721);
				System.out.println("u3d服务已经启动,监听8721端口" );
				while (true) { 
					Socket socket = serverSocket.accept();
					AppContext.isConnectLine = true;
					System.out.println("客户端接入");
					// Both threads share one socket, one writing and one reading.
					RequestReceiver requestReceiver = new RequestReceiver(socket);
					requestReceiver.start();
					new Thread(new ReceiverThread(socket)).start();
				} 
			}catch (IOException e) { 
				System.err.println("服务器接入失败");
				if (serverSocket != null) { 
					try { 
						serverSocket.close();
					} catch (IOException ie) { 
					} 
					serverSocket = null;
				} 
				try { 
					Thread.sleep(5000);
				} catch (InterruptedException ie) { 
				} 
			} 
		} 
		
	} 
	
	public int getRoleType() {
		return roleType;
	}

	public void setRoleType(int roleType) {
		this.roleType = roleType;
	}

	public int getMatchLoop() {
		return matchLoop;
	}

	public void setMatchLoop(int matchLoop) {
		this.matchLoop = matchLoop;
	}

	public String getMatchMiles() {
		return matchMiles;
	}

	public void setMatchMiles(String matchMiles) {
		this.matchMiles = matchMiles;
	}

	/**
	 * Returns the live value from AppContext, not the field written by setSpeed; getCad, getPower
	 * and getHeart also read AppContext, and these are what the telemetry loop sends.
	 */
	public float getSpeed() {
		return AppContext.speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public int getCad() {
		return AppContext.cadence;
	}

	public void setCad(int cad) {
		this.cad = cad;
	}

	public int getMatchId() {
		return matchId;
	}

	public void setMatchId(int matchId) {
		this.matchId = matchId;
	}

	public long getMatchType() {
		return matchType;
	}

	public void setMatchType(long matchType) {
		this.matchType = matchType;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public int[] getDevices() {
		return devices;
	}
	
	public void setDevices(int[] devices) {
		this.devices = devices;
		
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getPower() {
		return (int) (AppContext.power);
	}

	public void setPower(int power) {
		this.power = power;
	}

  
	public int getHeart() {
		return AppContext.heart;
	}

  
	public void setHeart(int heart) {
		this.heart = heart;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	/**
	 * Sends to the client: one type 0x01 frame, then type 0x02 frames until stop is set, and
	 * closes the socket when it ends.
	 */
	class RequestReceiver extends Thread { 
		private Socket socket;
		private int messageLengthBytes = 1024;
		private BufferedInputStream bis = null;  
		public RequestReceiver(Socket socket) { 
			this.socket = socket;
		} 
		@Override 
		public void run() { 
			try {
				bis = new BufferedInputStream(socket.getInputStream());
				byte[] bs = new byte[messageLengthBytes];
				MessageData data = new MessageData();
				// getUser() must be non-null before a client connects: the cloth print below
				// dereferences it, and the resulting exception ends this thread, with the finally
				// block closing the socket.
				data.user = getUser();
				data.matchId = getMatchId();
				data.matchMiles = getMatchMiles();
				data.matchType = getMatchType();
				data.roleType = getRoleType();
	            data.matchLoop = getMatchLoop();
	            System.out.println("cloth:"+data.user.getCloth());
	            System.out.println("roleType:"+getRoleType());
	            // 连接的设备类型代码,发送给3D端
	            JSONArray jsonDevices = new JSONArray();

				// qxType adds at most one of 32, 31 or 33, and each set sensor flag then appends
				// its own code, so the list holds zero to five codes in this order.
				if (BlueToothActivity.qxType!=null) {
					if (BlueToothActivity.qxType.equals("00")) {
						jsonDevices.put(32);
					} else if (BlueToothActivity.qxType.equals("01")) {
						jsonDevices.put(31);
					} else if (BlueToothActivity.qxType.equals("02")) {
						jsonDevices.put(33);
					}
				}

				if(BlueToothActivity.isConnectHeart){
					jsonDevices.put(13);
				}
				if(BlueToothActivity.isConnectMS){
					jsonDevices.put(21);
				}

				if(BlueToothActivity.isConnectMC){
					jsonDevices.put(22);
				}
				if(BlueToothActivity.isConnectPower){
					jsonDevices.put(14);
				}


	            // Overwrites the outer devices field that getDevices returns.
	            devices=new int[jsonDevices.length()];
	            for (int i = 0; i < jsonDevices.length(); i++) {
					try {
						devices[i]=jsonDevices.getInt(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	            
				data.devices = devices;
				System.out.println("devices:"+new Gson().toJson(data));
				byte[] dataBytes = new Gson().toJson(data).getBytes();
				// The 6 added to the payload size counts the head, length and type bytes: 100
				// bytes of JSON give a length field of 106. The payload must fit in 1018 bytes or
				// put throws BufferOverflowException, and the whole 1024-byte array is written, so
				// zero padding follows the frame.
				ByteBuffer byteBuf = ByteBuffer.allocate(messageLengthBytes);
				byteBuf.put((byte)0xBD);  
				byteBuf.putInt(dataBytes.length + 6); 
				byteBuf.put((byte) 0x01);
				byteBuf.put(dataBytes); 
				socket.getOutputStream().write(byteBuf.array());  
				
				// Allocated once and reused; clear() only resets the position, so bytes past a
				// shorter frame still hold the tail of an earlier one and the length field marks
				// where the frame ends.
				ByteBuffer spdByteBuf = ByteBuffer.allocate(2048);
				SPD spd = new SPD();
				// Reads the sensor values and device flags again on each pass, so a device that
				// connects or drops shows in the next frame.
				while (!stop) { 
					spd.speed = getSpeed();
					spd.cadence = getCad();
					spd.power = getPower();
					spd.heart = getHeart();

					JSONArray jsonArray = new JSONArray();
					if(BlueToothActivity.qxType!=null) {
						if (BlueToothActivity.qxType.equals("00")) {
							jsonArray.put(32);
						} else if (BlueToothActivity.qxType.equals("01")) {
							jsonArray.put(31);
							System.out.println("传给3D的设备"+BlueToothActivity.qxType);
						} else if (BlueToothActivity.qxType.equals("02")) {
							jsonArray.put(33);
						}
					}
					if(BlueToothActivity.isConnectHeart){
						jsonArray.put(13);
					}

					if(BlueToothActivity.isConnectMS){
						jsonArray.put(21);
					}

					if(BlueToothActivity.isConnectMC){
						jsonArray.put(22);
					}

					if(BlueToothActivity.isConnectPower){
						jsonArray.put(14);
					}


					String spdJson = new Gson().toJson(spd);
					try {
						// The Gson output is parsed into a JSONObject only so the devices array
						// can sit beside speed, cadence, heart and power.
						org.json.JSONObject j = new org.json.JSONObject(spdJson);
						j.put("devices", jsonArray);
						System.out.println("j:"+j.toString());
						// getBytes uses the platform default charset, so the length counts encoded
						// bytes, not characters.
						dataBytes = j.toString().getBytes();
						spdByteBuf.clear();   
						spdByteBuf.put((byte)0xBD);  
						spdByteBuf.putInt(dataBytes.length + 6); 
						spdByteBuf.put((byte) 0x02);
						spdByteBuf.put(dataBytes); 
						socket.getOutputStream().write(spdByteBuf.array());
						// Paces telemetry at about five frames per second; an interrupt here ends
						// the thread through the InterruptedException handler.
						Thread.sleep(200);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("读取报文出错");
			} catch (InterruptedException ex) {
				Logger.getLogger(U3dServer.class.getName()).log(Level.SEVERE, null, ex);
			} finally {
				// Closing the shared socket also makes the ReceiverThread's blocked read throw,
				// which ends that thread too.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ie) {
					}
					socket = null;
				}
			}
		}
		 
		private class SPD {  
			public float speed;
			public int cadence;
			public int heart;
			public int power;
		}
	}
	
	/**
	 * Payload of the type 0x01 frame; Gson writes its private fields, the nested User included, as
	 * JSON keys named after the fields.
	 */
	class MessageData {  
		private User user; 
		private long matchId;
		private int[] devices; 
		private long matchType; 
		private int roleType;
		private int matchLoop;
		private String matchMiles;
		public User getUser() {
			return user;
		}
		public void setUser(User user) {
			this.user = user;
		}
		public long getMatchId() {
			return matchId;
		}
		public void setMatchId(long matchId) {
			this.matchId = matchId;
		}
		public int[] getDevices() {
			return devices;
		}
		public void setDevices(int[] devices) {
			this.devices = devices;
		}
		public long getMatchType() {
			return matchType;
		}
		public int getRoleType() {
			return roleType;
		}
		public void setRoleType(int roleType) {
			this.roleType = roleType;
		}
		public void setMatchType(long matchType) {
			this.matchType = matchType;
		}  
	}
	public class User { 
		private long userId; 
		private String nickname;
		private String headimg;
		private int sex; 
		private int score;
		private float position;
		private int status;
		private int cloth;
		public int getCloth() {
			return cloth;
		} 
		public void setCloth(int cloth) {
			this.cloth = cloth;
		}
		public float getPosition() { 
			return position;
		}
		public void setPosition(float position) {
			this.position = position;
		} 
		public int getStatus() {
			return status;
		} 
		public void setStatus(int status) {
			this.status = status;
		} 
		public long getUserId() {
			return userId;
		} 
		public void setUserId(long userId) {
			this.userId = userId;
		}
		public String getNickname() {
			return nickname;
		}
		public void setNickname(String nickname) {
			this.nickname = nickname;
		}
		public String getHeadimg() {
			return headimg;
		}
		public void setHeadimg(String headimg) {
			this.headimg = headimg;
		} 
		public int getSex() {
			return sex;
		}
		public void setSex(int sex) {
			this.sex = sex;
		}
		public int getScore() {
			return score;
		}
		public void setScore(int score) {
			this.score = score;
		} 
	}
	
	/**
	 * 自定义包结构
	 * length,head,type,data 
	 */
	class NetPacket {
		/**
		数据包总长 
		**/
		private int length;
		/**
		包头,0xBD
		**/
		private short head;
		/**
		类型,0x01 0x02
		**/
		private short type;
		/**
		数据包
		**/
		private byte[] data;
		public NetPacket() {
		}
		public byte[] popPacket() {
			ByteBuffer.allocateDirect(this.length);
			
			
			return null;
		}
		
		
	}
	
	/**
	 * Joins two bytes big-endian: 0x01, 0x02 give 258. The sign test throws EOFException whenever
	 * either byte is 0x80 or above.
	 */
	public static final short readShort(byte[] b,int off) throws IOException {  
        int ch1 = b[off];  
        int ch2 = b[off+1];  
        if ((ch1 | ch2) < 0)  
            throw new EOFException();  
        return (short)((ch1 << 8) + (ch2 << 0));  
    }  
	
	/**
	 * Same as readShort without the cast, so results run from 0 to 0x7F7F.
	 */
	public static final int readUnsignedShort(byte[] b,int off) throws IOException { 
        int ch1 = b[off];  
        int ch2 = b[off+1];  
        if ((ch1 | ch2) < 0)  
            throw new EOFException();  
        return ((ch1 << 8) + (ch2 << 0));  
    }  
	
	public static final char readChar(byte[] b,int off) throws IOException {  
        int ch1 = b[off];  
        int ch2 = b[off+1];  
        if ((ch1 | ch2) < 0)  
            throw new EOFException();  
        return (char)((ch1 << 8) + (ch2 << 0));  
    }


	/**
	 * Used for frame lengths: bytes 00 00 00 6A give 106, while any byte of 0x80 or more throws
	 * EOFException, which the catch-all in ReceiverThread turns into the end of that thread.
	 */
	public static final int readInt(byte[] b, int off) throws IOException {
        int ch1 = b[off];
        int ch2 = b[off + 1];
        int ch3 = b[off + 2];
        int ch4 = b[off + 3];
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }
	/**
	 * Gathers the client's bytes in a 1024-byte buffer, pulls out each complete frame and applies
	 * its slope, until stop is set or an exception escapes.
	 */
	class ReceiverThread implements Runnable { 
		private Socket socket;  
		public ReceiverThread(Socket socket) { 
			this.socket = socket;
		} 
		@Override
		public void run() { 
			System.out.println("eeeeeeeeeeeeeeeeeeee");
			try {
				DataInputStream dis = new DataInputStream(socket.getInputStream());
				byte [] b = new byte [1024];
				ByteBuffer.wrap(b);  
				int start = -1;
				int len = 0;
				int n;
				int packetLen=0;
				int m=0;
				String datas;
				// Reset for each connection so a slope from an earlier client does not carry over.
				AppContext.slope=0;
				while (!stop) {
					// Reads append at len, so a frame split across reads is put back together.
					while ((n=dis.read(b, len, b.length - len)) > 0) {
						System.out.println("");
				        len += n;
						// Scanning waits for at least seven buffered bytes; the search for 0xBD
						// starts again from index 0 each time.
						if (len>6) {
							for (int i = 0; i < len; i++) {  
								if (b[i] == (byte) 0xBD) {  
									start = i;
									break;
								}
							}
							if (start != -1 && start + 6 <= len) {
								packetLen = readInt(b, start + 1); 
								// A length below the 6 header bytes, or longer than the room left
								// after start, cannot be a frame, so the whole buffer is dropped.
								if (packetLen < 6 || packetLen > b.length - start - 1) {
									len = 0;
									m = 0;
									start = -1;
								} else if (packetLen<=len-start) {
									 // The payload begins after the head, four length bytes and
									 // type byte; the type byte is not checked, and the text is
									 // decoded with the platform default charset.
									 datas = new String(b, start+6, packetLen-6);
									m=start+packetLen;
									try {
										JSONObject msg = new JSONObject(datas);
										// slope is read as a string, multiplied by 100 and
										// rounded: "0.05" gives 5 and "-1.234" gives -123. A
										// missing key is printed and skipped, but a non-numeric
										// string throws NumberFormatException, which ends the
										// thread.
										AppContext.slope= Math.round((Float.parseFloat(msg.getString("slope"))*100));
										System.out.println("测试重置，AppContext.slope:"+AppContext.slope);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// 移除已处理的数据包
									System.arraycopy(b, m, b, 0, b.length-m); 
									len = len-m;
									m=0;
									start = -1;
								}
							}
						}
						// A full buffer that holds no complete frame is discarded so the next read
						// has room.
						if (len >= b.length) {
							len = 0;
							m = 0;
							start = -1;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
}
