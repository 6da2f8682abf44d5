package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.apputils.model.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources (apps) published to the user.
 */
public class ResourcesDoc
{
    private final List<Resource> resources = new ArrayList<>();

    public List<Resource> getResources()
    {
        return resources;
    }

    /**
     * @return the resource whose MamAppID is the id, or null
     */
    public Resource getResourceById(String id)
    {
        if (id != null)
        {
            for (Resource resource : resources)
            {
                if (id.equals(resource.properties.get("MamAppID")))
                {
                    return resource;
                }
            }
        }
        return null;
    }
}
