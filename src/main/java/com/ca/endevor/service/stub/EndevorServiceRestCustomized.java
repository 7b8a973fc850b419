/*
 * Adds package queries with optional filters on top of the EndevorServiceRest resource classes.
 * DatasourcePackagesCustomized targets {base}/{datasource}/packages, and PackagenameCustomized
 * appends /{packagename} to that URI. Each getAsJson clones the stored UriBuilder, sets or clears
 * every filter query parameter, and fills the path template from its map. It then sends a JSON GET
 * through EndevorRestAsynchHandler. The caller receives either the raw Response or its entity read
 * as the requested type; null means the monitored call was cancelled.
 */
package com.ca.endevor.service.stub;

import com.ca.endevor.model.PackageFilter.EnterprisePackage;
import com.ca.endevor.model.PackageFilter.PackagePromotion;
import com.ca.endevor.model.PackageFilter.PackageType;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Extends the generated EndevorServiceRest with resources that need additional query params.
 *
 */
public class EndevorServiceRestCustomized extends EndevorServiceRest {

    public static DatasourcePackagesCustomized datasourcePackagesCustomized(Client client, URI baseURI, String datasource) {
        return new DatasourcePackagesCustomized(client, baseURI, datasource);
    }

    /**
     * Each call builds a new client through the inherited createClient and uses the inherited
     * BASE_URI.
     */
    public static DatasourcePackagesCustomized datasourcePackagesCustomized(String datasource) {
        return new DatasourcePackagesCustomized(createClient(), BASE_URI, datasource);
    }

    public static class DatasourcePackagesCustomized extends EndevorServiceRest.DatasourcePackages {

        /**
         * These copies of the client, template builder and template values are what
         * packagenameCustomized and getAsJson build from; the builder is never changed after
         * construction.
         */
        private Client _client;
        private UriBuilder _uriBuilder;
        private Map<String, Object> _templateAndMatrixParameterValues;

        public DatasourcePackagesCustomized(Client client, URI baseUri, String datasource) {
            super(client, baseUri, datasource);
            _client = client;
            _uriBuilder = UriBuilder.fromUri(baseUri);
            _uriBuilder = _uriBuilder.path("/{datasource}/packages");
            _templateAndMatrixParameterValues = new HashMap<String, Object>();
            _templateAndMatrixParameterValues.put("datasource", datasource);
        }

        public final PackagenameCustomized packagenameCustomized(String packagename){
            // The datasource template is expanded now, so the child receives a concrete URI ending
            // in /packages and appends /{packagename} to it.
            return new PackagenameCustomized(_client, _uriBuilder.buildFromMap(_templateAndMatrixParameterValues), packagename);
        }        

        public final <T> T getAsJson(String[] status, PackageType type,
                                    EnterprisePackage enterprise,
                                    PackagePromotion promotion, String targetenv,
                                    String targetstg, String approver,
                                    Class<T> returnType,
                                    IProgressMonitor monitor) {
            // Cloning keeps this call's query parameters out of the shared builder, so earlier
            // filters never leak into later calls.
            UriBuilder localUriBuilder = _uriBuilder.clone();
            if (status != null) {
                // Each array element becomes a repeated parameter, e.g. {"INAPPRV","APPROVED"}
                // gives ?status=INAPPRV&status=APPROVED.
                localUriBuilder = localUriBuilder.replaceQueryParam("status", (Object[]) status);
            } else {
                // Passing null values to replaceQueryParam removes the parameter entirely, so a
                // null filter means the parameter is not sent.
                localUriBuilder = localUriBuilder.replaceQueryParam("status", (Object[]) null);
            }
            // The A constant is handled like null and leaves the parameter out; any other constant
            // is sent as its toString text.
            if (type != null && !type.equals(PackageType.A)) {
                localUriBuilder = localUriBuilder.replaceQueryParam("type", type);
            } else {
                localUriBuilder = localUriBuilder.replaceQueryParam("type", (Object[]) null);
            }
            if (enterprise != null && !enterprise.equals(EnterprisePackage.A)) {
                localUriBuilder = localUriBuilder.replaceQueryParam("enterprise", enterprise);
            } else {
                localUriBuilder = localUriBuilder.replaceQueryParam("enterprise", (Object[]) null);
            }
            if (promotion != null && !promotion.equals(PackagePromotion.A)) {
                localUriBuilder = localUriBuilder.replaceQueryParam("promotion", promotion);
            } else {
                localUriBuilder = localUriBuilder.replaceQueryParam("promotion", (Object[]) null);
            }
            // Only null clears the parameter, so an empty string is still sent, as targetenv=.
            if (targetenv != null) {
                localUriBuilder = localUriBuilder.replaceQueryParam("targetenv", targetenv);
            } else {
                localUriBuilder = localUriBuilder.replaceQueryParam("targetenv", (Object[]) null);
            }
            if (targetstg != null) {
                localUriBuilder = localUriBuilder.replaceQueryParam("targetstg", targetstg);
            } else {
                localUriBuilder = localUriBuilder.replaceQueryParam("targetstg", (Object[]) null);
            }
            if (approver != null) {
                localUriBuilder = localUriBuilder.replaceQueryParam("approver", approver);
            } else {
                localUriBuilder = localUriBuilder.replaceQueryParam("approver", (Object[]) null);
            }
            
            // buildFromMap fills {datasource} from the map built in the constructor and encodes
            // it.
            WebTarget resource = _client.target(localUriBuilder.buildFromMap(_templateAndMatrixParameterValues));
            Invocation.Builder resourceBuilder = resource.request(MediaType.APPLICATION_JSON);     
            
            // The handler gets this client so that a configured pass-ticket header is applied.
            EndevorRestAsynchHandler asyncHandler = new EndevorRestAsynchHandler(_client);
            Response response = asyncHandler.requestGET(resourceBuilder, monitor);
            
            // Null comes back only from a monitored call that was cancelled.
            if (response == null) {
                return null; // cancelled
            }

            // The status is checked only when an entity is wanted: a 404 with returnType String
            // throws WebApplicationException holding the response, while returnType Response
            // returns it unchanged.
            if (!Response.class.isAssignableFrom(returnType)) {
                if (response.getStatus() >= 400) {
                    throw new WebApplicationException(response);
                }
            }
            
            if (!Response.class.isAssignableFrom(returnType)) {
                // The entity is read as returnType by the client's registered readers; this runs
                // only for statuses below 400.
                return response.readEntity(returnType);
            } else {
                return returnType.cast(response);
            }
        }

        public static class PackagenameCustomized extends EndevorServiceRest.DatasourcePackages.Packagename {

            private Client _client;
            private UriBuilder _uriBuilder;
            private Map<String, Object> _templateAndMatrixParameterValues;

            public PackagenameCustomized(Client client, URI baseUri, String packagename) {
                super(client, baseUri, packagename);
                _client = client;
                _uriBuilder = UriBuilder.fromUri(baseUri);
                _uriBuilder = _uriBuilder.path("/{packagename}");
                _templateAndMatrixParameterValues = new HashMap<String, Object>();
                _templateAndMatrixParameterValues.put("packagename", packagename);
            }

            /**
             * Applies the same filters, the same cancel handling and the same status rules as the
             * datasource-level getAsJson, but against a single package's URI.
             */
            public final <T> T getAsJson(String[] status, PackageType type,
                                        EnterprisePackage enterprise,
                                        PackagePromotion promotion, String targetenv,
                                        String targetstg, String approver,
                                        Class<T> returnType,
                                        IProgressMonitor monitor) {
                // Cloning keeps this call's filters out of the stored template builder.
                UriBuilder localUriBuilder = _uriBuilder.clone();
                if (status != null) {
                    localUriBuilder = localUriBuilder.replaceQueryParam("status", (Object[]) status);
                } else {
                    localUriBuilder = localUriBuilder.replaceQueryParam("status", (Object[]) null);
                }
                if (type != null && !type.equals(PackageType.A)) {
                    localUriBuilder = localUriBuilder.replaceQueryParam("type", type);
                } else {
                    localUriBuilder = localUriBuilder.replaceQueryParam("type", (Object[]) null);
                }
                if (enterprise != null && !enterprise.equals(EnterprisePackage.A)) {
                    localUriBuilder = localUriBuilder.replaceQueryParam("enterprise", enterprise);
                } else {
                    localUriBuilder = localUriBuilder.replaceQueryParam("enterprise", (Object[]) null);
                }
                if (promotion != null && !promotion.equals(PackagePromotion.A)) {
                    localUriBuilder = localUriBuilder.replaceQueryParam("promotion", promotion);
                } else {
                    localUriBuilder = localUriBuilder.replaceQueryParam("promotion", (Object[]) null);
                }
                if (targetenv != null) {
                    localUriBuilder = localUriBuilder.replaceQueryParam("targetenv", targetenv);
                } else {
                    localUriBuilder = localUriBuilder.replaceQueryParam("targetenv", (Object[]) null);
                }
                if (targetstg != null) {
                    localUriBuilder = localUriBuilder.replaceQueryParam("targetstg", targetstg);
                } else {
                    localUriBuilder = localUriBuilder.replaceQueryParam("targetstg", (Object[]) null);
                }
                if (approver != null) {
                    localUriBuilder = localUriBuilder.replaceQueryParam("approver", approver);
                } else {
                    localUriBuilder = localUriBuilder.replaceQueryParam("approver", (Object[]) null);
                }
                // Only {packagename} is filled here; the datasource part was fixed when this
                // object was created.
                WebTarget resource = _client.target(localUriBuilder.buildFromMap(_templateAndMatrixParameterValues));
                Invocation.Builder resourceBuilder = resource.request(MediaType.APPLICATION_JSON);                
                
                EndevorRestAsynchHandler asyncHandler = new EndevorRestAsynchHandler(_client);
                Response response = asyncHandler.requestGET(resourceBuilder, monitor);
                
                if (response == null) {
                    return null; // cancelled
                }

                // Asking for Response.class skips this check, so error statuses reach the caller
                // as a Response.
                if (!Response.class.isAssignableFrom(returnType)) {
                    if (response.getStatus() >= 400) {
                        throw new WebApplicationException(response);
                    }
                }
                
                if (!Response.class.isAssignableFrom(returnType)) {
                    return response.readEntity(returnType);
                } else {
                    return returnType.cast(response);
                }                
            }
        }
    }
}
