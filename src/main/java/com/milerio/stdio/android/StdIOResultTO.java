package com.milerio.stdio.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.stdio.android.preference.DeviceSettingsCodec;
import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.stdio.device.DeviceState;
import com.milerio.stdio.exception.ApiCallException;
import com.milerio.stdio.exception.InvalidHandleException;
import com.milerio.stdio.exception.InvalidSettingsFormatException;

import java.util.NoSuchElementException;

/*****************************************************
 * <HR>
 * Transfer object for the result of a StdIO API method call.
 * <P>
 * Implements Android Parcelable interface so that instances of
 * this class can be passed between service and client.
 */

public class StdIOResultTO implements Parcelable {
	/**
	 * Enumerates the value type combined with this result transfer object
	 */
	public enum Type {
		/**
		 * The type and the enum values kept in value travel by ordinal, so both processes must
		 * share the same constant order.
		 */
		ERROR,						// enum ApiCallException.Error
		VOID,						// no value
		INT,						// 32 bit integer
		BOOLEAN,					// booelan (coded as integer: 0 == false, <> 0 true)
		ADAPTERSTATE,				// an enum AdapterState
		DEVICESTATE,				// an enum DeviceState
		DEVICESETTINGS,				// describes a DatasourceDevice
		BYTES}						// byte array 
	
	  /**********************************
	   *** Members **********************
	   **********************************/

	/** Value type of this result transfer object */
	private Type type;
	/** Used for ERROR, INT, BOOELEAN, ADAPTERSTATE, DEVICESTATE, BYTES to store value, array length */
	private int value;
	/** Used for DEVICESETTINGS */
	private String settingsText;
	/** Used for BYTES */
	private byte[] bytes;

	  /**********************************
	   *** Construction *****************
	   **********************************/

	public StdIOResultTO() {
		this.type = Type.VOID;
	}
	
	public StdIOResultTO(int value) {
		this.type = Type.INT;
		this.value = value;
	}
	
	public StdIOResultTO(DeviceState ds) {
		this.type = Type.DEVICESTATE;
		// Stored as an ordinal; getDeviceState maps it back through DeviceState.values().
		this.value = ds.ordinal();
	}
	
	public StdIOResultTO(DatasourceDevice device) {
		this.type = Type.DEVICESETTINGS;
		settingsText = DeviceSettingsCodec.encode(device);
	}

	public StdIOResultTO(byte[] bytes) {
		this.type = Type.BYTES;
		// value holds the array length; a null array counts as length 0.
		this.value = (bytes != null ? bytes.length : 0);
		this.bytes = bytes;
	}
	
	/**
	 * Only the exception type matters here; the code is always INVALID_HANDLE.
	 */
	public StdIOResultTO(InvalidHandleException e) {
		this.type = Type.ERROR;
		this.value = ApiCallException.Error.INVALID_HANDLE.ordinal();
	}

	public StdIOResultTO(ApiCallException e) {
		this.type = Type.ERROR;
		this.value = e.getError().ordinal();
	}
	
	private StdIOResultTO(Parcel in) {
		// Fields must be read in exactly the order writeToParcel wrote them; the type ordinal
		// comes first and selects the layout.
		type = StdIOResultTO.Type.values()[ in.readInt( ) ];
		switch (type) {
			case ERROR:
			case INT:
			case BOOLEAN:
			case ADAPTERSTATE:
			case DEVICESTATE:
				value = in.readInt( );
				break;
			case DEVICESETTINGS:
				settingsText = in.readString( );
				break;
			case BYTES:
				value = in.readInt( );
				// createByteArray reads the length writeByteArray wrote (-1 for null) and gives
				// back null or an array of that size.
				bytes = in.createByteArray( );
				break;
			default:
				break;
		}
	}

	  /**********************************
	   *** Public methods ***************
	   **********************************/

	public ApiCallException.Error getError() {
		// A result of any other type reports OK instead of throwing.
		return (type == Type.ERROR ? ApiCallException.Error.values()[ value ] : ApiCallException.Error.OK);
	}

	public int getInt() {
		// Each typed getter throws NoSuchElementException when the result holds a different type.
		if ( type != Type.INT ) {
			throw new NoSuchElementException( String.format( "result type is %s", type ) );
		}
		return value;
	}

	public DeviceState getDeviceState() {
		if ( type != Type.DEVICESTATE ) {
			throw new NoSuchElementException( String.format( "result type is %s", type ) );
		}
		return DeviceState.values()[ value ];
	}
	
	public DatasourceDevice getDeviceSettings() {
		if ( type != Type.DEVICESETTINGS ) {
			throw new NoSuchElementException( String.format( "result type is %s", type ) );
		}
		// Returns null when the settings text cannot be decoded.
		DatasourceDevice device = null;
		try {
			device = DeviceSettingsCodec.decode( settingsText );
		} catch ( InvalidSettingsFormatException e ) {		
		}
		return device;		
	}
	
	public byte[] getBytes() {
		if ( type != Type.BYTES ) {
			throw new NoSuchElementException( String.format( "result type is %s", type ) );
		}
		return bytes;
	}
	
	  /**********************************
	   *** Parcelable *******************
	   **********************************/

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The layout per type must match the private Parcel constructor; VOID writes the type
		// only.
		out.writeInt( type.ordinal( ) );
		switch (type) {
			case ERROR:
			case INT:
			case BOOLEAN:
			case ADAPTERSTATE:
			case DEVICESTATE:
				out.writeInt( value );
				break;
			case DEVICESETTINGS:
				out.writeString( settingsText );
				break;
			case BYTES:
				out.writeInt( value );
				out.writeByteArray( bytes );
				break;
			default:
				break;
		}
	}

	/** 
	 * Android CREATOR interface implementation
	 */
	public static final Parcelable.Creator<StdIOResultTO> CREATOR = new Parcelable.Creator<StdIOResultTO>() {
		public StdIOResultTO createFromParcel(Parcel in) {
			return parseParcel( in );
		}

		public StdIOResultTO[] newArray(int size) {
			return createArray( size );
		}

		public StdIOResultTO parseParcel(Parcel in) {
			return new StdIOResultTO( in );
		}
		
		public StdIOResultTO[] createArray(int size) {
			return new StdIOResultTO[size];
		}
	};

}
