/*
 * Holds the settings of an HTTP client datasource: request method, response format, data encoding,
 * charset, content type and headers, on top of the host and port kept by the parent class. The
 * no-argument constructor fills every field from the protected getDefault methods, and the copy
 * constructor, used by copy(), takes them from another instance. readVersion and writeVersion
 * persist the fields in a SettingsStore after the parent's fields, and isEqualTo compares every
 * field.
 */
package com.milerio.stdio.datasource;

import com.milerio.stdio.ResponseFormat;
import com.milerio.stdio.SettingsStore;
import com.milerio.stdio.util.NullSafeStrings;
import com.milerio.stdio.exception.InvalidSettingsFormatException;

/**
 * StdIO settings for Http Client datasource.
 * 
 */

public class HttpClientSettings extends AbstractDatasourceSettings {
	/**
	 * Http Client datasource type and response field names
	 */
	public static final DatasourceType TYPE = DatasourceConstants.HTTP_CLIENT;
	/**
	 * These names build DEFAULT_RESPONSE_FORMAT below.
	 */
	public static final String[] FIELD_NAMES = { "PROTOCOL", "STATUS_CODE", "STATUS_MESSAGE", "HEADERS", "BODY" };
	
	/**
	 * Enumerates http request methods supported by the HTTP client
	 * 
	 */
	public enum RequestMethod{GET, POST}
	
	/**
	 * Enumerates data encodings supported by the HTTP client
	 * 
	 */
	public enum DataEncoding{
		  TEXT_RAW 			// Data is sent as TEXT in client charset encoding.
		, TEXT_UTF8URL 		// text is UTF-8 encoded and non ASCII characters are URLencoded.
		, BINARY_URL;			// binary data is URLencoded.

		/**
		 * Only BINARY_URL needs no charset; both text encodings do.
		 */
		public boolean charsetRequired() {
			return this != BINARY_URL;
		}
	}	

	private static final RequestMethod DEFAULT_REQUEST_METHOD = RequestMethod.GET;
	private static final ResponseFormat DEFAULT_RESPONSE_FORMAT = new ResponseFormat( FIELD_NAMES );
	private static final DataEncoding DEFAULT_DATA_ENCODING = DataEncoding.TEXT_UTF8URL;
	/**
	 * One shared static instance; setHeaders wraps it in a new HttpHeaders, so an instance does
	 * not hold this object as its headers field.
	 */
	private static final HttpHeaders DEFAULT_HEADERS = new HttpHeaders();
	
	private RequestMethod requestMethod;
	private ResponseFormat responseFormat;
	private DataEncoding dataEncoding;
	private String dataCharset;
	private String contentType;
	private HttpHeaders headers;
	
	public HttpClientSettings() {
		super();
		setRequestMethod( getDefaultRequestMethod() );
		setResponseFormat( getDefaultResponseFormat() );
		setDataEncoding( getDefaultDataEncoding() );
		setDataCharset( getDefaultCharset() );
		setContentType( getDefaultContentType() );
		setHeaders( getDefaultHeaders() );
	}

	public HttpClientSettings(HttpClientSettings settings) {
		// Reads the parent's host and port fields directly. The setters below wrap responseFormat
		// and headers in new objects and turn a null charset or content type into "".
		super(settings.host, settings.port);
		setRequestMethod( settings.requestMethod );
		setResponseFormat( settings.responseFormat );
		setDataEncoding( settings.dataEncoding );
		setDataCharset( settings.dataCharset );
		setContentType( settings.contentType );
		setHeaders( settings.headers );
	}
	
	@Override
	public DatasourceSettings copy() {
		return new HttpClientSettings(this);
	}

	@Override
	public boolean isEqualTo(DatasourceSettings other) {
		if (!(other instanceof HttpClientSettings)) {
			return false;
		}
		
		HttpClientSettings os = (HttpClientSettings) other;
		// Enums are compared by identity, charset and content type null-safely, and response
		// format and headers through their own isEqualTo.
		return super.isEqualTo(other)
			&& requestMethod == os.requestMethod
			&& responseFormat.isEqualTo(os.responseFormat)
			&& dataEncoding == os.dataEncoding
			&& NullSafeStrings.equal(dataCharset, os.dataCharset)
			&& NullSafeStrings.equal(contentType, os.contentType)
			&& headers.isEqualTo(os.headers);
	}

	@Override
	public int getVersion() {
		// Version 1 is the only version readVersion accepts.
		return 1;
	}

	@Override
	public DatasourceType getType() {
		return TYPE;
	}

	@Override
	protected String getDefaultUrl() {
		return "httpbin.org/ip?";
	}
	
	@Override
	protected int getDefaultPort() {
		return -1;
	}

	protected RequestMethod getDefaultRequestMethod() {
		return DEFAULT_REQUEST_METHOD;
	}
	
	public RequestMethod getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(RequestMethod requestMethod) {
		this.requestMethod = requestMethod;
	}

	protected ResponseFormat getDefaultResponseFormat() {
		return DEFAULT_RESPONSE_FORMAT;
	}

	public ResponseFormat getResponseFormat() {
		return responseFormat;
	}

	public void setResponseFormat(ResponseFormat responseFormat) {
		this.responseFormat = new ResponseFormat( responseFormat );
	}

	protected DataEncoding getDefaultDataEncoding() {
		return DEFAULT_DATA_ENCODING;
	}
	
	public DataEncoding getDataEncoding() {
		return dataEncoding;
	}

	public void setDataEncoding(DataEncoding dataEncoding) {
		this.dataEncoding = dataEncoding;
	}

	protected String getDefaultCharset() {
		return "utf-8";
	}
	
	public String getDataCharset() {
		return dataCharset;
	}

	public void setDataCharset(String charset) {
		// A null charset becomes "", so this setter never stores null.
		this.dataCharset = ( charset == null ? "" : charset );
	}

	protected String getDefaultContentType() {
		return "text/plain; charset=utf-8";
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = ( contentType == null ? "" : contentType );
	}

	protected HttpHeaders getDefaultHeaders() {
		return DEFAULT_HEADERS;
	}

	public HttpHeaders getHeaders() {
		return headers;
	}

	public void setHeaders(HttpHeaders headers) {
		this.headers = new HttpHeaders( headers );
	}

	@Override
	protected void readVersion(final SettingsStore store, int version) throws InvalidSettingsFormatException {
		// Any version other than 1 throws UNKNOWN_DATASOURCE_VERSION. Parent fields are read
		// first, and each lookup passes a default.
		switch (version) {
			case 1:
				super.readVersion(store, 1);
				String methodText = store.getString( "REQUEST_METHOD", getDefaultRequestMethod().toString() );
				try {
					// valueOf needs an exact constant name, so stored text such as "PUT" or "get"
					// throws IllegalArgumentException, reported as UNKNOWN_REQUEST_METHOD.
					requestMethod = RequestMethod.valueOf( methodText );
				} catch ( IllegalArgumentException e ) {
					throw new InvalidSettingsFormatException( InvalidSettingsFormatException.Error.UNKNOWN_REQUEST_METHOD );
				}
				// Reads into the existing responseFormat object, so a constructor must have set it
				// before this call; headers at the end of this case work the same way.
				responseFormat.read( store, "RESPONSE_FORMAT", getDefaultResponseFormat() );
				String encodingText = store.getString( "DATA_ENCODING", getDefaultDataEncoding().toString() );
				try {
					dataEncoding = DataEncoding.valueOf( encodingText );
				} catch ( IllegalArgumentException e ) {
					throw new InvalidSettingsFormatException( InvalidSettingsFormatException.Error.UNKNOWN_DATA_ENCODING );
				}
				// Assigns the stored values directly, without the null-to-"" handling of the
				// setters.
				dataCharset = store.getString( "DATA_CHARSET", getDefaultCharset() );
				contentType = store.getString( "CONTENT_TYPE", getDefaultContentType() );
				headers.read( store, false, getDefaultHeaders() );
				break;
			default:
				throw new InvalidSettingsFormatException( InvalidSettingsFormatException.Error.UNKNOWN_DATASOURCE_VERSION );
		}
	}
	
	@Override
	protected void writeVersion(final SettingsStore store, int version) {
		super.writeVersion(store, version);
		// Enum constant names are written here and parsed back with valueOf in readVersion, so
		// renaming a constant makes stored settings unreadable.
		store.setString( "REQUEST_METHOD", requestMethod.toString() );
		responseFormat.write( store, "RESPONSE_FORMAT" );
		store.setString( "DATA_ENCODING", dataEncoding.toString() );
		store.setString( "DATA_CHARSET", dataCharset );
		store.setString( "CONTENT_TYPE", contentType );
		headers.write( store, false );
	}

}
