package permissions;

/**
 * An action that waits for a permission to be granted.
 */
public interface PermissionCallback {
    void onGranted();
}
