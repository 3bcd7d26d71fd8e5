package ros.cloud.aws.bean;

import java.util.ArrayList;
import java.util.Date;

/**
 * Counters for one scan of one bucket. The fields are public and written directly, and the getters
 * only read them.
 */
public class AwsBucketStatistic {

	public String bucketName;

	public long startDate = 0; // The time this scan started

	public long queryAndDownloadTime = 0; // ms to query the bucket for files (big) and download to cache

	public long flowProcessTime = 0; // ms to process all files downloaded
	public long totalRecordsProcessed = 0; // total # of cflow records procesed
	public long totalFilesDownloaded = 0; // total # of files downloaded from the bucket (not counting previously downloaded)
	public long totalFileSize = 0; // total size of all files downloaded

	/**
	 * One String array per downloaded file. The getter returns this same list, so callers can
	 * change it.
	 */
	public ArrayList<String[]> filesDownloaded = new ArrayList<>();

	public ArrayList<String[]> getFilesDownloaded() {
		return filesDownloaded;
	}

	/**
	 * Treats startDate as epoch milliseconds. While startDate is still 0, this returns the 1970
	 * epoch.
	 */
	public Date getStartTime() {
		return new Date(startDate);
	}

	public String getBucketName() {
		return bucketName;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getQueryAndDownloadTime() {
		return queryAndDownloadTime;
	}

	public long getFlowProcessTime() {
		return flowProcessTime;
	}

	public long getTotalRecordsProcessed() {
		return totalRecordsProcessed;
	}

	public long getTotalFilesDownloaded() {
		return totalFilesDownloaded;
	}

	public long getTotalFileSize() {
		return totalFileSize;
	}


}
