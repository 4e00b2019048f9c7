/*
 * Checks Modrinth for a newer release of the project named by projectSlug and reports the result
 * through the plugin's logger. checkForUpdates sends one GET for the project's version list with a
 * fresh HttpClient and compares the first version number with the running one. It turns any
 * exception along the way, from a non-200 status or an empty list to a refused connection, into a
 * single warning.
 */
package thomas.tomDeathLeaderboard;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.bukkit.plugin.java.JavaPlugin;

public class UpdateChecker {

    private final JavaPlugin plugin;
    private final String projectSlug;

    public UpdateChecker(JavaPlugin plugin, String projectSlug) {
        this.plugin = plugin;
        this.projectSlug = projectSlug;
    }

    // Asks Modrinth off the server thread; the future completes once the result is logged.
    public CompletableFuture<Void> checkForUpdates() {
        // The system property may point the check at a local copy of the API.
        String api = System.getProperty("tomdeathleaderboard.modrinth", "https://api.modrinth.com");
        String current = plugin.getPluginMeta().getVersion();
        HttpRequest request = HttpRequest.newBuilder(URI.create(api + "/v2/project/" + projectSlug + "/version"))
                .header("User-Agent", "TomDeathLeaderboard/" + current)
                .build();

        return HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    // Throwing inside thenAccept fails the future, which hands the error to
                    // exceptionally below.
                    if (response.statusCode() != 200) throw new IllegalStateException("HTTP status " + response.statusCode());
                    // Versions come newest first.
                    JsonArray versions = JsonParser.parseString(response.body()).getAsJsonArray();
                    if (versions.isEmpty()) throw new IllegalStateException("no versions published");
                    String latest = versions.get(0).getAsJsonObject().get("version_number").getAsString();
                    // Plain string equality: any difference, even a running version newer than
                    // Modrinth's, or 1.0 against 1.0.0, gives the warning.
                    if (latest.equals(current)) {
                        plugin.getLogger().info("TomDeathLeaderboard is up to date (v" + current + ").");
                    } else {
                        plugin.getLogger().warning("A new version of TomDeathLeaderboard is available: v" + latest
                                + " (running v" + current + "). Download it at https://modrinth.com/plugin/" + projectSlug);
                    }
                })
                .exceptionally(e -> {
                    // e arrives as a CompletionException whose message is the cause's toString,
                    // for example java.lang.IllegalStateException: HTTP status 500.
                    plugin.getLogger().warning("Could not check for updates: " + e.getMessage());
                    // Returning null completes the future normally, so a caller that joins never
                    // sees the failure.
                    return null;
                });
    }
}
