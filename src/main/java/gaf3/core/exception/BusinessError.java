/*
 * A runtime exception that carries a negative numeric error code, a message and optional details.
 * Each constructor sets the code and builds the exception message either from the given text or
 * from getErrDesc, which maps a code to a fixed Chinese description. getErrmsg falls back to that
 * built message when no explicit text was stored. When a cause is passed, details hold the cause's
 * localized message.
 */
package gaf3.core.exception;

public class BusinessError extends RuntimeException {
	public static final int ERR_UNKNOW = -1;
	public static final int ERR_BADPARAM = -2;
	public static final int ERR_NETWORK = -3;
	public static final int ERR_BAD_PASSWORD = -4;
	public static final int ERR_NOT_LOGIN = -5;
	public static final int ERR_ACCESS_DENIED = -6;
	public static final int ERR_USER_NOTEXIST = -7;
	public static final int ERR_DATA_NOTEXIST = -8;
	public static final int ERR_DATA_EXISTED = -9;
	public static final int ERR_DATA_INVALID = -10;
	public static final int ERR_VERIFYCODE_INVALID = -11;
	public static final int ERR_SERVICE_FAULT = -12;
	public static final int ERR_TOKEN_EXPIRED = -13;
	public static final int ERR_TOKEN_OBSOLETE = -14;
	public static final int ERR_TOKEN_INVALID = -15;
	
	public static final int ERR_BUSINESS = -100;
	
	/**
	 * Holds one of the negative constants above or any int a caller passes; the text-only
	 * constructors set ERR_UNKNOW.
	 */
	protected int errcode;
	protected String errmsg;
	protected String details;
	
	public BusinessError(String errmsg) {
		super(errmsg);			
		this.errcode = ERR_UNKNOW;
		this.errmsg = errmsg;
	}
	
	/**
	 * Leaves errmsg null, so getErrmsg returns the description for this code.
	 */
	public BusinessError(int errcode) {
		super(getErrDesc(errcode));			
		this.errcode = errcode;		
	}	

	public BusinessError(int errcode, Throwable cause) {
		super(getErrDesc(errcode), cause);			
		this.errcode = errcode;	
		this.details = cause.getLocalizedMessage();
	}
	
	public BusinessError(int errcode, String errmsg) {
		this(errcode, errmsg, (String)null);
	}
	
	public BusinessError(int errcode, String errmsg, String details) {
		super(errmsg);
		this.errcode = errcode;	
		this.errmsg = errmsg;
		this.details = details;
	}
	
	/**
	 * The exception message joins the description and the text, e.g. ERR_BADPARAM with "name"
	 * gives "参数无效:name", while getErrmsg returns just "name".
	 */
	public BusinessError(int errcode, String errmsg, Throwable cause) {
		super(getErrDesc(errcode, errmsg), cause);			
		this.errcode = errcode;	
		this.errmsg = errmsg;
		this.details = cause.getLocalizedMessage();
	}
	
	public BusinessError(String errmsg, Throwable cause) {
		super(errmsg, cause);
		this.errcode = ERR_UNKNOW;
		this.errmsg = errmsg;
		this.details = cause.getLocalizedMessage();
	}

	public static String getErrDesc(int errcode)
	{
		// Each listed code maps to one fixed text; the switch returns directly, so no case falls
		// through to another.
		switch(errcode)
		{
		case ERR_BADPARAM:
			return "参数无效";
		case ERR_NETWORK:
			return "网络错误";
		case ERR_BAD_PASSWORD:
			return "密码错误";
		case ERR_NOT_LOGIN:
			return "用户未登录";
		case ERR_ACCESS_DENIED:
			return "访问被拒绝";
		case ERR_USER_NOTEXIST:
			return "用户不存在";
		case ERR_DATA_NOTEXIST:
			return "数据不存在";
		case ERR_DATA_EXISTED:
			return "数据已存在";
		case ERR_DATA_INVALID:
			return "数据无效";
		case ERR_VERIFYCODE_INVALID:
			return "验证码无效";
		case ERR_SERVICE_FAULT:
			return "服务发生故障";
		case ERR_TOKEN_EXPIRED:
			return "Token已失效";
		case ERR_TOKEN_OBSOLETE:
			return "Token已被替代";
		case ERR_TOKEN_INVALID:
			return "Token无效";
		case ERR_BUSINESS:
			return "业务错误";
		}
		// Unmapped codes, ERR_UNKNOW included, get the generic system-error text.
		return "系统错误";
	}

	public static String getErrDesc(int errcode, String detail)
	{
		// An unknown code has no description to add, so the detail stands alone with no prefix.
		if (errcode == ERR_UNKNOW && detail != null)
			return detail;
		if (detail == null) {
			return getErrDesc(errcode);
		}
		return String.format("%s:%s", getErrDesc(errcode), detail);
	}
	
	public int getErrcode() {
		return errcode;
	}


	public String getErrmsg() {
		if (errmsg == null)
			return getMessage();
		return errmsg;
	}


	public String getDetails() {
		return details;
	}	
}
