package com.pelrerex.sdk.manager;

/**
 * Result of a request. Status 0 is success; the negative codes are set by the managers (-1 not
 * connected, -2 timeout, -3 failed reply, -4 Bluetooth off, -5 bad arguments). data holds raw
 * packet content, result the parsed answer.
 */
public class CallbackData<T> {

	private short status;
	private short msgType;
	private String callbackType;
	private T data;
	private Object result;

	public boolean isSuccess() {
		return status == 0;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public short getMsgType() {
		return msgType;
	}

	public void setMsgType(short msgType) {
		this.msgType = msgType;
	}

	public String getCallbackType() {
		return callbackType;
	}

	public void setCallbackType(String callbackType) {
		this.callbackType = callbackType;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "CallbackData{" + "status=" + status + ",msgType=0x" + Integer.toHexString(msgType & 0xffff)
				+ ",callbackType=" + callbackType + ",result=" + result + '}';
	}
}
