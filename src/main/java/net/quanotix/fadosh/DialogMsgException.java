/*
 * Unchecked exception carrying only an int resource id, in the public field id.
 */
package net.quanotix.fadosh;

/*
 * R側のid指定で出力メッセージを参照する
 */
public class DialogMsgException extends RuntimeException{
	public final int id;
	public DialogMsgException(int idResId) {
		super();
		this.id = idResId;
	}
}
