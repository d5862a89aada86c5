/**
 * Stand-in for the Zaryx game client, which can't be had here: it only says that it started and
 * where.
 */
public class ClientStub
{
    public static void main(String[] args)
    {
        System.out.println("[CLIENT STUB] Zaryx client started in " + System.getProperty("user.dir"));
    }
}
