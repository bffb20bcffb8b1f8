/**
 * The institution file's contents: who downloads, and the dataset id asked for in request.
 */
public class InstitutionInfo {

	/**
	 * Each field name matches a key of the institution JSON file.
	 */
	public String institution;
	public String contactname;
	public String email;
	public String request;
}
