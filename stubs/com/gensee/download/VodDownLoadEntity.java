// Stands in for the Gensee VOD SDK's download entry, which no registry serves.
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
	final String downLoadId;
	int nStatus;
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId) {
		this.downLoadId = downLoadId;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	/** The source names each recording by its id alone. */
	public String getVodSubject() {
		return downLoadId;
	}

	/** The source gives no nickname. */
	public String getNickName() {
		return null;
	}

	public int getnPercent() {
		return nPercent;
	}

	/** The recording's length in bytes, as the source gave it. */
	public long getnLength() {
		return nLength;
	}
}
