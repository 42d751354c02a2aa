/**
 * Receives each incoming line and status text; callers ignore the result.
 */
interface chatEvent {
	boolean onGetMessage(String message);
}
