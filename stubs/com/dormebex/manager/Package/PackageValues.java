/*
 * Stand-in for ZBand's client library, which is not rebuilt: a package as the asset manager describes it to ContentManager.addPackage.
 */
package com.dormebex.manager.Package;

import com.dormebex.manager.Metadata.MetadataValues;

import java.util.ArrayList;
import java.util.Calendar;

public class PackageValues {
	private String id;
	private String name;
	private String providerName;
	private String providerid;
	private String encrypt;
	private String removeContent;
	private String metadataversion;
	private String status;
	private long size;
	private Calendar contentmodifiedtime;
	private Calendar licensestart;
	private Calendar licenseend;
	private PackageExpiryTime expiryTime;
	private ArrayList<MetadataValues> metadataValuesList = new ArrayList<MetadataValues>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getProviderid() {
		return providerid;
	}

	public void setProviderid(String providerid) {
		this.providerid = providerid;
	}

	public String getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}

	public String getRemoveContent() {
		return removeContent;
	}

	public void setRemoveContent(String removeContent) {
		this.removeContent = removeContent;
	}

	public void setMetadataversion(String metadataversion) {
		this.metadataversion = metadataversion;
	}

	/** Set by ZBand itself; the stand-in keeps no package status. */
	public String getStatus() {
		return status;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setContentmodifiedtime(Calendar contentmodifiedtime) {
		this.contentmodifiedtime = contentmodifiedtime;
	}

	public void setLicensestart(Calendar licensestart) {
		this.licensestart = licensestart;
	}

	public void setLicenseend(Calendar licenseend) {
		this.licenseend = licenseend;
	}

	public PackageExpiryTime getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(PackageExpiryTime expiryTime) {
		this.expiryTime = expiryTime;
	}

	public ArrayList<MetadataValues> getmetadataValuesList() {
		return metadataValuesList;
	}

	public void setmetadataValuesList(ArrayList<MetadataValues> metadataValuesList) {
		this.metadataValuesList = metadataValuesList;
	}
}
