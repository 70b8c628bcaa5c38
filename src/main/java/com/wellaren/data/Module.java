/*
 * A mutable bean for one module row. AddressListFragment builds one for each address the user
 * adds, and the list screens read modules back by type or guid. Every boolean flag starts false
 * and the Long id starts null until something sets it.
 */
package com.wellaren.data;

/**
 * One entry of the app's module list: a built-in screen, a feed or a forum.
 */
public final class Module {
	private Long moduleId;
	/**
	 * AddressListFragment compares this with "Feed" and "Forum", and the list screens fetch
	 * modules by this exact string.
	 */
	private String type;
	private String name;
	private String groupName;
	private int sortOrder;
	/**
	 * For a user-added module this is the hex MD5 of its address bytes, so adding the same address
	 * a second time is skipped.
	 */
	private String guid;
	private String icon;
	/**
	 * ForumCache reads this once per module id when it creates that forum's session.
	 */
	private String address;
	private boolean isCheckable;
	private boolean isExplorable;
	private boolean isAdded;
	private boolean isCreatedByUser;
	private boolean isIconFilter;

	public Long getModuleId() { return moduleId; }
	public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getGroupName() { return groupName; }
	public void setGroupName(String groupName) { this.groupName = groupName; }
	public int getSortOrder() { return sortOrder; }
	public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
	public String getGuid() { return guid; }
	public void setGuid(String guid) { this.guid = guid; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public boolean getIsCheckable() { return isCheckable; }
	public void setIsCheckable(boolean isCheckable) { this.isCheckable = isCheckable; }
	public boolean getIsExplorable() { return isExplorable; }
	public void setIsExplorable(boolean isExplorable) { this.isExplorable = isExplorable; }
	public boolean getIsAdded() { return isAdded; }
	public void setIsAdded(boolean isAdded) { this.isAdded = isAdded; }
	public boolean getIsCreatedByUser() { return isCreatedByUser; }
	public void setIsCreatedByUser(boolean isCreatedByUser) { this.isCreatedByUser = isCreatedByUser; }
	public boolean getIsIconFilter() { return isIconFilter; }
	public void setIsIconFilter(boolean isIconFilter) { this.isIconFilter = isIconFilter; }
}
