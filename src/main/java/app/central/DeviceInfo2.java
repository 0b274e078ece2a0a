/*
 * Immutable record of a device's channel count, serial number, article, name and nickname.
 */
package app.central;

public class DeviceInfo2 {
	private final int channels;
	private final int serialNumber;
	private final String article;
	private final String name;
	private final String nickName;

	public DeviceInfo2(int channels, int serialNumber, String article, String name, String nickName) {
		this.channels = channels;
		this.serialNumber = serialNumber;
		this.article = article;
		this.name = name;
		this.nickName = nickName;
	}

	public String getArticle() {
		return article;
	}

	public int getChannels() {
		return channels;
	}

	public String getName() {
		return name;
	}

	public String getNickName() {
		return nickName;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	@Override
	public String toString() {
		// Lists all five fields in constructor order; a null string prints as "null".
		return "Channels=" + channels + ", SerialNr=" + serialNumber + ", article=" + article + ", name=" + name + ", nickName=" + nickName;
	}
}
