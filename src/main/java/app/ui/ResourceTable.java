package app.ui;

/**
 * 资源数据表
 */
class ResourceTable {
	/** 资源名的表（内存中） */
	String[] names;
	/** 资源的字节数据 */
	byte[] data;
	/** 资源个数 */
	int count;
}
