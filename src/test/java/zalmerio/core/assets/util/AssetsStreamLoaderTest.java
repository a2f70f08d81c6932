/*
 * Checks that the asset loader reads asset definitions from four sources: a directory, a single
 * file, an HTTP URL and a JSON string. Each case is judged by the asset types it yields.
 */
package zalmerio.core.assets.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import zalmerio.core.assets.defaults.AssetDefinitionAsset;

class AssetsStreamLoaderTest
{
	static List<String> types(Collection<AssetDefinitionAsset> definitions)
	{
		return definitions.stream().map(AssetDefinitionAsset::getAssetType).collect(Collectors.toList());
	}

	@Test
	void readsAssetsFromADirectoryAFileAUrlAndAString() throws Exception
	{
		// A relative path under the working directory: the shipped root itself, not a temporary
		// copy.
		Path definitions = Paths.get("root/conf/assets/definitions");
		AssetsStreamLoader<AssetDefinitionAsset> loader = new AssetsStreamLoader<>(AssetDefinitionAsset.class, AssetDefinitionAsset.ASSET_DEFINITION_TYPE);
		// A directory gives the definitions of all its files, so at least these two types appear.
		assertTrue(types(loader.createAssetFromPath(definitions.toString())).containsAll(List.of("uiView", "assetaws")));

		List<String> accounts = types(loader.createAssetFromPath(definitions.resolve("accounts.json").toString()));
		// A single file gives only its own definitions.
		assertTrue(accounts.contains("assethttpListener") && !accounts.contains("uiView"));

		byte[] uiView = Files.readAllBytes(definitions.resolve("uiView.json"));
		// The loopback server serves the bytes of uiView.json, so the URL load can be compared
		// with the file.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/uiView.json", exchange -> {
			exchange.sendResponseHeaders(200, uiView.length);
			exchange.getResponseBody().write(uiView);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/uiView.json";
			assertEquals(List.of("uiView"), types(loader.createAssetFromPath(url)));
		}
		finally
		{
			server.stop(0);
		}
		// The bytes are decoded with the platform default charset before being passed in as
		// content.
		assertEquals(List.of("uiView"), types(loader.createAssetFromContent(new String(uiView))));
	}
}
