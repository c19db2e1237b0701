package com.evvivo.architect;

/**
 * Native bridge operations keyed by string id or numeric index, with lifecycle support.
 */
interface ArchitectNativeApi extends Lifecycle {

	public int lookupId(String id);

	public void showIndex(int idx);

	public void pauseIndex(int idx);

	public int setIndexValue(String id, int value);

	public int findIndex(String id);

	public void removeName(String id);

	public void setNameValue(String id);

	public void selectIndex(int idx);

}
