/*
 * These tests drive asset management against the test root, through the save and view executers
 * and through the API that AssetsHandler creates. They save, update, search, duplicate and remove
 * a UI view, and list the view the first search returns. They check that an asset with an unknown
 * implementation is refused, and that an AWS account added as an asset appears in and leaves the
 * AddressBook. The first and second tests both read the uiView assets, so each count depends on
 * the first test removing what it adds.
 */
package zalmerio.middleware.bl.manager.administration.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.TestRoot;
import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.config.Configuration;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.aws.AWSAccount;
import zalmerio.middleware.bl.manager.administration.assets.executers.AssetsUIViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.executers.SaveAssetBEExecuter;

class AssetsTest
{
	@BeforeAll
	static void root()
	{
		// The root is prepared before Configuration is first loaded; the tests then resolve asset
		// files under Configuration.ZALMERIO_ROOT_PATH.
		TestRoot.init();
		Configuration.getInstance();
	}

	/**
	 * The JSON is built by string splicing with a fixed meta.id of "uiView--grid", so implName and
	 * name must hold no quotes or backslashes; view("uiView", "Grid") yields an asset named "Grid"
	 * of implementation "uiView".
	 */
	static JsonNode view(String implName, String name) throws Exception
	{
		return new ObjectMapper().readTree("{\"implName\":\"" + implName + "\",\"meta\":{\"type\":\"uiView\",\"id\":\"uiView--grid\",\"name\":\""
				+ name + "\"},\"data\":{\"implClass\":\"zalmerio.middleware.bl.commons.view.ViewRepresentation\"}}");
	}

	@Test
	void savedAssetIsFoundUpdatedAndRemoved() throws Exception
	{
		// The id comes from meta.id in the JSON, not from the name.
		Asset<?> saved = (Asset<?>)new SaveAssetBEExecuter("uiView", view("uiView", "Grid"), true).execute();
		assertEquals("uiView--grid", saved.id());
		File dir = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/assets/uiViews");
		assertEquals(1, dir.listFiles().length);

		// Saving the same id again with the flag false replaces the name, and the file count below
		// stays at one.
		new SaveAssetBEExecuter("uiView", view("uiView", "Grid view"), false).execute();
		AssetsHandler handler = new AssetsHandler();
		AssetsActionsAPI<Asset<?>> api = handler.createAssetsAPI();
		assertEquals("Grid view", api.getAsset("uiView--grid").name());
		// The query "view" matches the new name "Grid view", which gives one hit.
		Collection<? extends Asset<?>> found = handler.getCollectionOfAssets(AssetFilter.builder().assetType("uiView").query("view").build());
		assertEquals(1, found.size());
		assertEquals(1, dir.listFiles().length);

		// The copy gets a fresh id with the same "uiView--" prefix.
		Asset<?> copy = api.duplicateAsset(api.getAsset("uiView--grid"));
		assertTrue(copy.id().startsWith("uiView--") && !copy.id().equals("uiView--grid"));
		// Three uiView assets: the saved one, its copy and one that was already there before this
		// test.
		assertEquals(3, api.assetSearch(AssetFilter.builder().assetType("uiView").build()).size());
		api.removeAsset(copy.id());

		assertEquals("uiView--grid", api.removeAsset("uiView--grid").id());
		// After both removals, the one asset that was already there is left, even with the
		// match-all query "*".
		assertEquals(1, api.assetSearch(AssetFilter.builder().assetType("uiView").query("*").build()).size());
		assertEquals(1, dir.listFiles().length);
	}

	@Test
	void assetsViewIsTheModelOfTheShippedSimpleView() throws Exception
	{
		// The filter is given with a null second argument; the result must be exactly the one
		// shipped view, so the first test has to have removed its assets.
		Collection<?> found = (Collection<?>)new AssetsUIViewBEExecuter(AssetFilter.builder().assetType("uiView").build(), null).execute();
		assertEquals(List.of("uiView--Simple"), found.stream().map(asset -> ((Asset<?>)asset).id()).collect(Collectors.toList()));

		Asset<?> simple = new AssetsHandler().createAssetsAPI().getAsset("uiView--Simple");
		// Given a list instead of a filter, the executer returns those same assets.
		assertEquals(List.of(simple), new AssetsUIViewBEExecuter(List.<Asset<?>>of(simple), null).execute());
	}

	@Test
	void assetOfAnUnknownImplementationIsRefused()
	{
		// The implName "noSuchView" makes the save fail, and the next line checks that nothing
		// named "Other" was stored.
		assertThrows(Exception.class, () -> new SaveAssetBEExecuter("uiView", view("noSuchView", "Other"), true).execute());
		assertTrue(new AssetsHandler().getCollectionOfAssets(AssetFilter.builder().assetName("Other").build()).isEmpty());
	}

	@Test
	void accountsAreStoredAsAssetsInTheAddressBook()
	{
		// The account id "aws7" becomes the asset id "assetaws--aws7", as the lookups below show.
		AWSAccount account = new AWSAccount();
		account.setId("aws7");
		account.setAccountName("production");
		AssetsActionsAPI<Account> api = new AssetsHandler().createAssetsAPI();
		api.addAsset(account);
		assertNotNull(AddressBook.getInstance().getAccountById("aws7"));

		assertEquals("production", api.getAsset("assetaws--aws7").getAccountName());
		assertEquals(1, api.assetSearch(AssetFilter.builder().assetType("assetaws").query("prod").build()).size());
		api.removeAsset("assetaws--aws7");
		assertNull(AddressBook.getInstance().getAccountById("aws7"));
	}
}
