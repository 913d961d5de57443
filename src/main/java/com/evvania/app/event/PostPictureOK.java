/*
 * Carries seven values as one object: a list position, the pId and puId ids, a local file,
 * aliOssUrl, progress and a status code.
 */
package com.evvania.app.event;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
@Getter
@Setter
public class PostPictureOK {
	public int    position;
	public String pId;
	public String puId;
	public String localFile;
	public String aliOssUrl;
	/**
	 * progress is a String rather than a number, so any numeric progress must be converted to text
	 * before it is stored.
	 */
	public String progress;
	public int    status;

	public PostPictureOK(int position, String pId, String puId, String localFile, String aliOssUrl, String progress, int status) {
		this.position = position;
		this.pId = pId;
		this.puId = puId;
		this.localFile = localFile;
		this.aliOssUrl = aliOssUrl;
		this.progress = progress;
		this.status = status;
	}
}
