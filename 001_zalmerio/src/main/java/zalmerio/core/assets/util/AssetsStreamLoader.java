/*
 * Turns JSON from a stream, a string, a local file or directory, or an http location into a flat
 * collection of assets of type A. Every entry point ends in createAsset, which parses one Asset
 * with a lazily built JsonMapper and passes it to addAssets to unpack collections and filter by
 * clazz. Once built, the mapper is reused by every later call on the same loader.
 */
package zalmerio.core.assets.util;

import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.extern.log4j.Log4j;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCollection;
import zalmerio.common.assets.AssetCollectionData;
import zalmerio.common.assets.AssetException;

@Log4j
public class AssetsStreamLoader<A extends Asset<?>>
{
	protected JsonMapper mapper = null;
	protected Class<A> clazz = null;
	/**
	 * Type id under which clazz is registered with the mapper; it only takes effect when clazz is
	 * also set.
	 */
	protected String subType = null;
	
	public AssetsStreamLoader() {
		
	}
	
	public AssetsStreamLoader(Class<A> clazz) {
		this.clazz = clazz;
	}
	
	public AssetsStreamLoader(Class<A> clazz, String subType) {
		this.clazz = clazz;
		this.subType = subType;
	}
	
    public Collection<A> createAsset(InputStream inputStream) throws Exception 
    {
        try 
        {
            // The mapper is built on first use. The stream is closed in finally even when parsing
            // fails, so callers must not reuse it.
            if(this.mapper == null) { createJSONMapper(); }
            List<A> assets = new ArrayList<>();
            Asset<?> asset = mapper.readValue(inputStream, Asset.class);
            addAssets(assets, asset);
            return assets;
        } 
        catch(Exception e) 
        { 
            throw new AssetException(e); 
        }
        finally {
        	inputStream.close();
        }
    }
    
    private synchronized void createJSONMapper() 
    {
    	// Rechecks the field under the lock so concurrent first calls build only one mapper.
    	if(this.mapper != null) { return; }
    	// Without both clazz and subType the shared global mapper is used; otherwise a dedicated
    	// mapper registers clazz under the subType name.
    	if(this.subType == null || this.clazz == null) 
    	{
    		this.mapper = AssetsLoaderHelper.getInstance().getGlobalJsonMapper();
    		return;
    	}
    	JsonMapper mapper = AssetsLoaderHelper.getInstance().createJsonMapper(new NamedType(this.clazz, this.subType));
    	this.mapper = mapper;
    }
    
    protected void addAssets(List<A> assets, Asset<?> asset ) 
    {
        // Collections are unpacked recursively, depth first, so nested collections yield their
        // leaf assets in order, and a collection itself is never added.
        if( asset instanceof AssetCollection collection) 
        {
            AssetCollectionData<? extends Asset<?>> data = collection.data();
            List<? extends Asset<?>>  assetsFromCollectionData = data.getAssets();
            for(Asset<?> assetFromCollectionData : assetsFromCollectionData) 
            {
                addAssets(assets, assetFromCollectionData);
            }
        }
        else if(this.isInstance(asset)) 
        {
            // Leaf assets rejected by isInstance are dropped without notice; this unchecked cast
            // relies on that test.
            assets.add((A) asset);
        }
    }

    public Collection<A> createAssetFromPath(String path) 
    {
        Collection<A> assets = null;		
        File f = new File(path);
        try
        {
	        // An existing local file or directory takes priority; otherwise only paths starting
	        // with http are fetched, and any other path yields an empty collection.
	        if(f.exists()) 
	        {
	        	assets = this.createFileAsset(f);
	        }
	        else if(path.startsWith("http")) 
	        {
	        	assets = this.createURLAsset(path);
	        }
        } 
        catch(Exception e) 
        {
        	log.error("Failed to create asset from path " + path, e);
        	// Rethrown after logging, so callers still see the failure.
        	throw e;
        }
        return assets == null ? Collections.emptyList() : assets;
    }
    
    public Collection<A> createAssetFromContent(String content) throws Exception 
    {
        Collection<A> assets = null;
        // Null or empty content returns an empty list without parsing.
        if(content != null && !content.isEmpty()) 
        {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            assets = this.createAsset(inputStream);
        }
        return assets == null ? Collections.emptyList() : assets;
    }
    
    protected Collection<A> createFileAsset(File f) 
    {
        List<A> list = new ArrayList();
        if(f.isDirectory() || f.isFile()) 
        {
            // Directories are read one level deep and subdirectories are skipped; a file that
            // fails to parse is reported and skipped so the rest still load.
            File[] files = f.isFile() ? new File[] { f } : f.listFiles();
            if(files != null) 
            {
                for(File file : files) 
                {
                    if(file.isFile()) 
                    {
                        try(InputStream inputStream = new FileInputStream(file)) 
                        {
                            list.addAll(this.createAsset(inputStream));
                        }
                        catch (Exception e1) 
                        {
                            System.out.println("Failed ot parse file - " + file);
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
        return list;
    }
    
    protected Collection<A> createURLAsset(String path) 
    {
        List<A> list = new ArrayList();
        try
        {
            URI uri = new URI(path);
            // Read or parse failures propagate as RuntimeException, while a malformed URI is only
            // printed and gives an empty list.
            try(InputStream inputStream = uri.toURL().openStream()) 
            {
                list.addAll(this.createAsset(inputStream));
            }
            catch (Exception e) 
            {
                throw new RuntimeException(e);
            }
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
        return list;
    }
    
    public boolean isInstance(Object obj) 
    {
    	// With no clazz every asset is accepted.
    	return this.clazz == null ? true : this.clazz.isInstance(obj);
    }
}
