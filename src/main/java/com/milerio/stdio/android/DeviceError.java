package com.milerio.stdio.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.exception.ApiCallException;
import com.milerio.stdio.exception.DatasourceException;
import com.milerio.stdio.exception.DeviceErrorException;
import com.milerio.stdio.exception.StdIOErrNoException;

/**
 * A device error as it travels to the listeners: its type, its errno (facility and ordinal, see
 * {@link DeviceErrorException}) and its message.
 */
public class DeviceError implements Parcelable {

    private DeviceErrorException.Error errorType;
    private int code;
    private String message;

    public DeviceError(DeviceErrorException exception) {
        this.errorType = exception.getError();
        this.code = exception.getErrNo();
        this.message = exception.getMessage();
    }

    private DeviceError(Parcel in) {
        errorType = DeviceErrorException.Error.values()[in.readInt()];
        code = in.readInt();
        message = in.readString();
    }

    public DeviceErrorException.Error getErrorType() {
        return errorType;
    }

    /** The API error, or null when the error is of another type. */
    public ApiCallException.Error getApiError() {
        return (errorType == DeviceErrorException.Error.API_ERROR) ? ApiCallException.Error.values()[getOrdinal()] : null;
    }

    /** The adapter state, or null when the error is of another type. */
    public AdapterState getAdapterError() {
        return (errorType == DeviceErrorException.Error.ADAPTER_ERROR) ? AdapterState.values()[getOrdinal()] : null;
    }

    /** The datasource error, or null when the error is of another type. */
    public DatasourceException.Error getDatasourceError() {
        return (errorType == DeviceErrorException.Error.DATASOURCE_ERROR) ? DatasourceException.Error.values()[getOrdinal()] : null;
    }

    /** The errno: facility and ordinal. */
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    private int getOrdinal() {
        return StdIOErrNoException.getOrdinal(code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorType.ordinal());
        dest.writeInt(code);
        dest.writeString(message);
    }

    public static final Parcelable.Creator<DeviceError> CREATOR = new Parcelable.Creator<DeviceError>() {
        public DeviceError createFromParcel(Parcel in) {
            return new DeviceError(in);
        }

        public DeviceError[] newArray(int size) {
            return new DeviceError[size];
        }
    };

}
