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
import zalmerio.core.assets.ZalmerioAssetsManager;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.aws.AWSAccount;
import zalmerio.middleware.bl.commons.assets.services.view.AssetUIView;
import zalmerio.middleware.bl.commons.assets.services.view.datamodels.AssetDataModelBuilder;
import zalmerio.middleware.bl.commons.assets.services.view.datamodels.AssetDataModelBuilderRequest;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.manager.administration.assets.executers.AssetsUIViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.assets.executers.SaveAssetBEExecuter;

class AssetsTest
{
	@BeforeAll
	static void root()
	{
		TestRoot.init();
		Configuration.getInstance();
	}

	static JsonNode view(String implName, String name) throws Exception
	{
		return new ObjectMapper().readTree("{\"implName\":\"" + implName + "\",\"meta\":{\"type\":\"uiView\",\"id\":\"uiView--grid\",\"name\":\""
				+ name + "\"},\"data\":{\"implClass\":\"zalmerio.middleware.bl.commons.view.ViewRepresentation\"}}");
	}

	@Test
	void savedAssetIsFoundUpdatedAndRemoved() throws Exception
	{
		Asset<?> saved = (Asset<?>)new SaveAssetBEExecuter("uiView", view("uiView", "Grid"), true).execute();
		assertEquals("uiView--grid", saved.id());
		File dir = new File(Configuration.ZALMERIO_ROOT_PATH, "conf/assets/uiViews");
		assertEquals(1, dir.listFiles().length);

		new SaveAssetBEExecuter("uiView", view("uiView", "Grid view"), false).execute();
		AssetsHandler handler = new AssetsHandler();
		AssetsActionsAPI<Asset<?>> api = handler.createAssetsAPI();
		assertEquals("Grid view", api.getAsset("uiView--grid").name());
		Collection<? extends Asset<?>> found = handler.getCollectionOfAssets(AssetFilter.builder().assetType("uiView").query("view").build());
		assertEquals(1, found.size());
		assertEquals(1, dir.listFiles().length);

		Asset<?> copy = api.duplicateAsset(api.getAsset("uiView--grid"));
		assertTrue(copy.id().startsWith("uiView--") && !copy.id().equals("uiView--grid"));
		assertEquals(2, api.assetSearch(AssetFilter.builder().assetType("uiView").build()).size());
		api.removeAsset(copy.id());

		assertEquals("uiView--grid", api.removeAsset("uiView--grid").id());
		assertTrue(api.assetSearch(AssetFilter.builder().assetType("uiView").query("*").build()).isEmpty());
		assertEquals(0, dir.listFiles().length);
	}

	public static class NamesBuilder implements AssetDataModelBuilder
	{
		@Override
		public Object buildDataModel(AssetDataModelBuilderRequest request)
		{
			return ZalmerioAssetsManager.getInstance(request.getContext()).assetsSearch(request.getAssetsFilter()).stream()
					.map(Asset::name).sorted().collect(Collectors.toList());
		}
	}

	public record NamesView(Object names) implements ZalmerioView
	{
	}

	public static class NamesViewRepresentation implements ViewRepresentation
	{
		@Override
		public ZalmerioView buildViewFromModel(Object model)
		{
			return buildViewFromModel(model, null);
		}

		@Override
		public ZalmerioView buildViewFromModel(Object model, ZalmerioView parent)
		{
			return new NamesView(model);
		}

		@Override
		public ViewType getViewType()
		{
			return ViewType.Simple;
		}
	}

	@Test
	void assetsViewIsBuiltByTheSimpleViewAssetOrIsTheSearch() throws Exception
	{
		AssetFilter uiViews = AssetFilter.builder().assetType("uiView").build();
		assertEquals(List.of(), new AssetsUIViewBEExecuter(uiViews, null).execute());

		AssetUIView simple = (AssetUIView)new AssetsHandler().getAsset(new ObjectMapper().readTree("{\"implName\":\"uiView\",\"meta\":"
				+ "{\"type\":\"uiView\",\"id\":\"uiView--Simple\",\"name\":\"Simple\"},\"data\":{\"implClass\":\"" + NamesViewRepresentation.class.getName()
				+ "\",\"dataLogic\":{\"implClass\":\"" + NamesBuilder.class.getName() + "\"}}}"), "uiView");
		assertEquals(List.of(simple), new AssetsUIViewBEExecuter(List.<Asset<?>>of(simple), null).execute());
		AssetsActionsAPI<Asset<?>> api = new AssetsHandler().createAssetsAPI();
		api.addAsset(simple);
		try
		{
			assertEquals(new NamesView(List.of("Simple")), new AssetsUIViewBEExecuter(uiViews, null).execute());
		}
		finally
		{
			api.removeAsset(simple.id());
		}
	}

	@Test
	void assetOfAnUnknownImplementationIsRefused()
	{
		assertThrows(Exception.class, () -> new SaveAssetBEExecuter("uiView", view("noSuchView", "Other"), true).execute());
		assertTrue(new AssetsHandler().getCollectionOfAssets(AssetFilter.builder().assetName("Other").build()).isEmpty());
	}

	@Test
	void accountsAreStoredAsAssetsInTheAddressBook()
	{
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
