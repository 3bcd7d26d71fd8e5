package ros;

/**
 * The latest server-discovery composite a device holds for each direction.
 */
public class CKSpaceSavingServerComposite {
}
