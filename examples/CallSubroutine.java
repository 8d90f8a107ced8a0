import com.jalleria.reality.rsc.RSC;
import com.jalleria.reality.rsc.RSCConnection;
import com.jalleria.reality.rsc.RSCParam;

/**
 * Calls a server subroutine through the RSC server named by section Local of winsni.ini, with the
 * input values given, and prints the parameters that come back:
 *
 *     java -cp target/classes examples/CallSubroutine.java ADD 2 40
 */
public class CallSubroutine {

	public static void main(String[] args) throws Exception {
		RSCConnection con = new RSCConnection("Local", "SYSMAN", "SYSMAN");
		con.connect();

		RSC sub = new RSC(args[0], con);
		for (int i = 1; i < args.length; i++)
			sub.getParam(i).setValue(args[i]);
		sub.execute();

		for (int i = 1; i <= sub.getDescriptor().getNumParams(); i++) {
			RSCParam p = sub.getParam(i);
			System.out.println(i + " " + p.getName() + " = " + p.getString());
		}
		con.disconnect();
	}
}
