/*
 * Turns the product, environment and repository values given to a runner into identifiers the
 * manifest service accepts. Each value is first confirmed as an identifier; if that fails, it is
 * treated as a name and looked up, and the result replaces the field. The getters therefore return
 * resolved ids only after validate succeeds. Checks run product, then environment, then
 * repository, because each later check is scoped by the ids resolved before it.
 */
package com.dalmelix.agent.common;

import com.dalmelix.common.ManifestAPI;

import java.io.IOException;

import jetbrains.buildServer.RunBuildException;

public class ValidSolstaIds
{
   private final String clientId;
   private final String secret;
   private String productId;
   private String environmentId;
   private String repositoryId;

   public ValidSolstaIds(String client, String secretCode, String product, String environment, String repository)
   {
      clientId = client;
      secret = secretCode;
      productId = product;
      environmentId = environment;
      repositoryId = repository;
   }

   public String getProductId()
   {
      return productId;
   }

   public String getEnvironmentId()
   {
      return environmentId;
   }

   public String getRepositoryId()
   {
      return repositoryId;
   }

   public void validate(ManifestAPI api) throws RunBuildException
   {
      try
      {
         // The product is always checked. A lookup returning null or empty stops validation and
         // names the original value, e.g. "Unable to find product: Web".
         if (!api.confirmIdentifiers(clientId, secret, productId, null, null))
         {
            String productName = productId;
            productId = api.lookupProductId(clientId, secret, productName, false);
            if (productId == null || productId.length() == 0)
            {
               throw new RunBuildException("Unable to find product: " + productName);
            }
         }

         // A null or empty environment is skipped and kept as given, so the repository check then
         // passes that same value as its environment.
         if (environmentId != null && environmentId.length() > 0)
         {
            if (!api.confirmIdentifiers(clientId, secret, productId, environmentId, null))
            {
               String environmentName = environmentId;
               environmentId = api.lookupEnvironmentId(clientId, secret, productId, environmentName, false);
               if (environmentId == null || environmentId.length() == 0)
               {
                  throw new RunBuildException("Unable to find environment: " + environmentName);
               }
            }
         }

         if (repositoryId != null && repositoryId.length() > 0)
         {
            if (!api.confirmIdentifiers(clientId, secret, productId, environmentId, repositoryId))
            {
               String repositoryName = repositoryId;
               repositoryId = api.lookupRepositoryId(clientId, secret, productId, environmentId, repositoryName, false);
               if (repositoryId == null || repositoryId.length() == 0)
               {
                  throw new RunBuildException("Unable to find repository: " + repositoryName);
               }
            }
         }
      }
      catch (IOException ioe)
      {
         // I/O errors from the service surface as a RunBuildException that carries the original
         // cause.
         throw new RunBuildException(ioe);
      }
   }

}
