/*
 * Holds one menu row's title, description text and drawable resource id; MyPalsActivity builds
 * five with the three-argument constructor, and each field can still be replaced later through its
 * setter.
 */
package apps.jimdavislabs.battlepal;

public class NewChallengeItem {
	
	private String title;
	private String desc;
	private int imgDrawable;

	public NewChallengeItem() {
		super();
	}
	
	public NewChallengeItem(String title, String desc, int img) {
		super();
		
		this.title = title;
		this.desc = desc;
		this.imgDrawable = img;
	}
	
	public void SetTitle(String title) {
		this.title = title;
	}
	
	public String Title() {
		return this.title;
	}
	
	public void SetDesc(String desc) {
		this.desc = desc;
	}
	
	public String Desc() {
		return this.desc;
	}
	
	public void SetImgDrawable(int img) {
		this.imgDrawable = img;
	}
	
	public int Image() {
		return this.imgDrawable;
	}
}
