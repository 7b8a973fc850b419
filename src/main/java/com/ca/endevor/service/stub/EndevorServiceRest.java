/*
 * Builds JAX-RS resource objects for the REST service's paths and sends their requests. Each
 * nested Resource subclass resolves its URI once, from a base URI and a path template filled with
 * datasource, environment, stage, system and other values. Child resources (Element, Packagename,
 * PackagenameAction) take their parent's resolved URI as their base, so their paths nest under it.
 * Every request goes through Resource.request, which picks the HTTP method, hands the call to a
 * new EndevorRestAsynchHandler, and turns the reply into null on cancel, the raw Response, an
 * exception for status 400 or more, or a read entity. Query parameters go through the shared query
 * helper, which skips nulls.
 */
package com.ca.endevor.service.stub;

import java.net.URI;
import java.util.ArrayList;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.eclipse.core.runtime.IProgressMonitor;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * JAX-RS client of the service's REST interface, one nested class per resource path under the base
 * URI (wadl2java style). Every request goes through EndevorRestAsynchHandler with the caller's
 * monitor. Path and query parameter names are written down in src/main/wsdl/wire-format.md.
 */
public class EndevorServiceRest {

    /**
     * No factory here reads this constant; each one takes its base URI as an argument.
     */
    public static final URI BASE_URI = URI.create("http://localhost:8080/EndevorService/rest");

    /**
     * MultiPartFeature gives the client the writer for FormDataMultiPart bodies, which the
     * Packagename POST and PUT calls send; a client built without it would lack that writer.
     */
    public static Client createClient() {
        return ClientBuilder.newClient().register(MultiPartFeature.class);
    }

    public static Root root(Client client, URI baseURI) {
        return new Root(client, baseURI);
    }

    /**
     * The path values are passed on in the same order as the template placeholders, because
     * UriBuilder.build fills the placeholders by position.
     */
    public static DatasourceAuth datasourceAuth(Client client, URI baseURI, String datasource) {
        return new DatasourceAuth(client, baseURI, datasource);
    }

    public static DatasourceEnv datasourceEnv(Client client, URI baseURI, String datasource) {
        return new DatasourceEnv(client, baseURI, datasource);
    }

    public static DatasourceEnvEnvironmentStgnum datasourceEnvEnvironmentStgnum(Client client, URI baseURI,
            String datasource, String environment) {
        return new DatasourceEnvEnvironmentStgnum(client, baseURI, datasource, environment);
    }

    public static DatasourceEnvEnvironmentStgnumStageSys datasourceEnvEnvironmentStgnumStageSys(Client client,
            URI baseURI, String datasource, String environment, String stage) {
        return new DatasourceEnvEnvironmentStgnumStageSys(client, baseURI, datasource, environment, stage);
    }

    public static DatasourceEnvEnvironmentStgnumStageSysSystemSubsys datasourceEnvEnvironmentStgnumStageSysSystemSubsys(
            Client client, URI baseURI, String datasource, String environment, String stage, String system) {
        return new DatasourceEnvEnvironmentStgnumStageSysSystemSubsys(client, baseURI, datasource, environment, stage,
                system);
    }

    public static DatasourceEnvEnvironmentStgnumStageSysSystemType datasourceEnvEnvironmentStgnumStageSysSystemType(
            Client client, URI baseURI, String datasource, String environment, String stage, String system) {
        return new DatasourceEnvEnvironmentStgnumStageSysSystemType(client, baseURI, datasource, environment, stage,
                system);
    }

    public static DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle datasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle(
            Client client, URI baseURI, String datasource, String environment, String stage, String system,
            String subsystem, String type) {
        return new DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle(client, baseURI,
                datasource, environment, stage, system, subsystem, type);
    }

    /**
     * A resource: the client and the URI of its path with the template values filled in (a slash
     * in a value is encoded, so it stays inside its segment).
     */
    static class Resource {

        /**
         * Shared with every child resource created from this one, so they all send through the
         * same client.
         */
        final Client _client;
        /**
         * Already resolved and without query parameters; the request helpers copy it into a fresh
         * UriBuilder before adding any.
         */
        final URI _uri;

        Resource(Client client, URI baseUri, String path, Object... templateValues) {
            _client = client;
            // path appends to the base path and adds a slash where needed; build substitutes
            // values in order and percent-encodes them. For example "DS1" and "DEV" into
            // /{datasource}/env/{environment}/stgnum give base/DS1/env/DEV/stgnum. Too few values
            // or a null value makes build throw IllegalArgumentException.
            _uri = UriBuilder.fromUri(baseUri).path(path).build(templateValues);
        }

        /**
         * Null when the monitor cancelled. A status of 400 or more throws WebApplicationException
         * unless Response.class is asked for, which returns the response unchecked.
         */
        <T> T request(String method, UriBuilder uriBuilder, Entity<?> entity, Class<T> returnType,
                IProgressMonitor monitor) {
            // The target comes from the passed builder, not _uri, so any query parameters the
            // caller added are sent.
            Invocation.Builder resourceBuilder = _client.target(uriBuilder.build()).request(MediaType.APPLICATION_JSON);
            // A new handler is made for each call, so no polling state is carried between
            // requests.
            EndevorRestAsynchHandler asyncHandler = new EndevorRestAsynchHandler(_client);
            Response response;
            // Any method string other than GET, PUT or POST falls through to the DELETE branch.
            if (HttpMethod.GET.equals(method)) {
                response = asyncHandler.requestGET(resourceBuilder, entity, monitor);
            } else if (HttpMethod.PUT.equals(method)) {
                response = asyncHandler.requestPUT(resourceBuilder, entity, monitor);
            } else if (HttpMethod.POST.equals(method)) {
                response = asyncHandler.requestPOST(resourceBuilder, entity, monitor);
            } else {
                response = asyncHandler.requestDELETE(resourceBuilder, entity, monitor);
            }
            // The handler returns null only when the monitor cancelled, so callers must treat null
            // as cancellation, not as an empty reply.
            if (response == null) {
                return null; // cancelled
            }
            // This check comes before the status check, so a caller asking for Response also gets
            // 4xx and 5xx replies and must inspect the status itself.
            if (Response.class.isAssignableFrom(returnType)) {
                return returnType.cast(response);
            }
            if (response.getStatus() >= 400) {
                // The exception carries the response, so a caller can still read its status and
                // body.
                throw new WebApplicationException(response);
            }
            // The body is converted to returnType by the client's registered entity readers.
            return response.readEntity(returnType);
        }

        <T> T request(String method, Entity<?> entity, Class<T> returnType, IProgressMonitor monitor) {
            // Starting from _uri means each call begins with no query parameters from an earlier
            // call.
            return request(method, UriBuilder.fromUri(_uri), entity, returnType, monitor);
        }
    }

    /**
     * Adds one query parameter per value; a null value or list sends none.
     */
    static UriBuilder query(UriBuilder uriBuilder, String name, Object... values) {
        // A null array arrives here when, for example, the notes list is null; a single null
        // String argument arrives as a one-element array and is skipped by the inner check
        // instead.
        if (values != null) {
            for (Object value : values) {
                if (value != null) {
                    // queryParam appends rather than replaces, so a repeated name gives repeated
                    // parameters, for example notes=a&notes=b. It changes the builder in place,
                    // and that same builder is returned.
                    uriBuilder.queryParam(name, value);
                }
            }
        }
        return uriBuilder;
    }

    public static class Root extends Resource {

        /**
         * With an empty path, the URI is the base URI itself.
         */
        public Root(Client client, URI baseUri) {
            super(client, baseUri, "");
        }
    }

    public static class DatasourceAuth extends Resource {

        public DatasourceAuth(Client client, URI baseUri, String datasource) {
            super(client, baseUri, "/{datasource}/auth", datasource);
        }

        /**
         * GET on base/{datasource}/auth with no body.
         */
        public <T> T getAsJson(Class<T> returnType, IProgressMonitor monitor) {
            return request(HttpMethod.GET, null, returnType, monitor);
        }
    }

    /**
     * Only the resource's URI is defined here; the class has no request method of its own.
     */
    public static class DatasourceEnv extends Resource {

        public DatasourceEnv(Client client, URI baseUri, String datasource) {
            super(client, baseUri, "/{datasource}/env", datasource);
        }
    }

    public static class DatasourceEnvEnvironmentStgnum extends Resource {

        public DatasourceEnvEnvironmentStgnum(Client client, URI baseUri, String datasource, String environment) {
            super(client, baseUri, "/{datasource}/env/{environment}/stgnum", datasource, environment);
        }
    }

    public static class DatasourceEnvEnvironmentStgnumStageSys extends Resource {

        public DatasourceEnvEnvironmentStgnumStageSys(Client client, URI baseUri, String datasource,
                String environment, String stage) {
            super(client, baseUri, "/{datasource}/env/{environment}/stgnum/{stage}/sys", datasource, environment,
                    stage);
        }
    }

    public static class DatasourceEnvEnvironmentStgnumStageSysSystemSubsys extends Resource {

        public DatasourceEnvEnvironmentStgnumStageSysSystemSubsys(Client client, URI baseUri, String datasource,
                String environment, String stage, String system) {
            super(client, baseUri, "/{datasource}/env/{environment}/stgnum/{stage}/sys/{system}/subsys", datasource,
                    environment, stage, system);
        }
    }

    public static class DatasourceEnvEnvironmentStgnumStageSysSystemType extends Resource {

        public DatasourceEnvEnvironmentStgnumStageSysSystemType(Client client, URI baseUri, String datasource,
                String environment, String stage, String system) {
            super(client, baseUri, "/{datasource}/env/{environment}/stgnum/{stage}/sys/{system}/type", datasource,
                    environment, stage, system);
        }
    }

    public static class DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle extends Resource {

        public DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle(Client client, URI baseUri,
                String datasource, String environment, String stage, String system, String subsystem, String type) {
            super(client, baseUri,
                    "/{datasource}/env/{environment}/stgnum/{stage}/sys/{system}/subsys/{subsystem}/type/{type}/ele",
                    datasource, environment, stage, system, subsystem, type);
        }

        /**
         * The child resolves against this resource's URI, giving .../type/{type}/ele/{element}.
         */
        public Element element(String element) {
            return new Element(_client, _uri, element);
        }

        /**
         * The elements matching a name pattern (wildcard *) at the parent's location.
         */
        public static class Element extends Resource {

            public Element(Client client, URI eleUri, String element) {
                super(client, eleUri, "/{element}", element);
            }

            public <T> T getAsJson(Class<T> returnType, IProgressMonitor monitor) {
                return request(HttpMethod.GET, null, returnType, monitor);
            }
        }
    }

    /**
     * base/{datasource}/packages, with one resource per package and per package action. Notes and
     * action options are sent as query parameters.
     */
    public static class DatasourcePackages extends Resource {

        /**
         * This class has no static factory above, so callers construct it directly with a client,
         * base URI and datasource.
         */
        public DatasourcePackages(Client client, URI baseUri, String datasource) {
            super(client, baseUri, "/{datasource}/packages", datasource);
        }

        public Packagename packagename(String packagename) {
            return new Packagename(_client, _uri, packagename);
        }

        public PackagenameCast packagenameCast(String packagename, ArrayList<String> notes) {
            return new PackagenameCast(_client, _uri, packagename, notes);
        }

        /**
         * The action name becomes a literal path segment, so its spelling and case are what the
         * server sees.
         */
        public PackagenameAction packagenameApprove(String packagename, ArrayList<String> notes) {
            return new PackagenameAction(_client, _uri, packagename, "Approve", notes);
        }

        public PackagenameAction packagenameDeny(String packagename, ArrayList<String> notes) {
            return new PackagenameAction(_client, _uri, packagename, "Deny", notes);
        }

        /**
         * Commit, Execute and Reset pass null notes, so their PUT carries no notes parameters.
         */
        public PackagenameAction packagenameCommit(String packagename) {
            return new PackagenameAction(_client, _uri, packagename, "Commit", null);
        }

        public PackagenameAction packagenameExecute(String packagename) {
            return new PackagenameAction(_client, _uri, packagename, "Execute", null);
        }

        public PackagenameAction packagenameReset(String packagename) {
            return new PackagenameAction(_client, _uri, packagename, "Reset", null);
        }

        public PackagenameShip packagenameShip(String packagename) {
            return new PackagenameShip(_client, _uri, packagename);
        }

        public static class Packagename extends Resource {

            public Packagename(Client client, URI packagesUri, String packagename) {
                super(client, packagesUri, "/{packagename}", packagename);
            }

            public <T> T getAsJson(Class<T> returnType, IProgressMonitor monitor) {
                return request(HttpMethod.GET, null, returnType, monitor);
            }

            public <T> T deleteAsJson(Class<T> returnType, IProgressMonitor monitor) {
                return request(HttpMethod.DELETE, null, returnType, monitor);
            }

            /** Defines the package. */
            public <T> T postMultipartFormDataAsJson(FormDataMultiPart input, Class<T> returnType,
                    IProgressMonitor monitor) {
                return request(HttpMethod.POST, Entity.entity(input, MediaType.MULTIPART_FORM_DATA_TYPE), returnType,
                        monitor);
            }

            /** Updates the package. */
            public <T> T putMultipartFormDataAsJson(FormDataMultiPart input, Class<T> returnType,
                    IProgressMonitor monitor) {
                return request(HttpMethod.PUT, Entity.entity(input, MediaType.MULTIPART_FORM_DATA_TYPE), returnType,
                        monitor);
            }
        }

        /**
         * PUT base/{datasource}/packages/{packagename}/{action}, each note as a "notes" query
         * parameter.
         */
        public static class PackagenameAction extends Resource {

            private ArrayList<String> notes;

            public PackagenameAction(Client client, URI packagesUri, String packagename, String action,
                    ArrayList<String> notes) {
                // The action is joined into the template text itself, so only packagename is
                // substituted and encoded; an action holding braces would be read as a
                // placeholder.
                super(client, packagesUri, "/{packagename}/" + action, packagename);
                this.notes = notes;
            }

            public <T> T putAsJson(Class<T> returnType, IProgressMonitor monitor) {
                // PUT with a null entity, so the request has no body; everything is in the path
                // and query.
                return request(HttpMethod.PUT, notes(), null, returnType, monitor);
            }

            UriBuilder notes() {
                // A fresh builder is made on each call, so calling notes() twice never doubles the
                // parameters.
                return query(UriBuilder.fromUri(_uri), "notes", notes == null ? null : notes.toArray());
            }
        }

        public static class PackagenameCast extends PackagenameAction {

            public PackagenameCast(Client client, URI packagesUri, String packagename, ArrayList<String> notes) {
                super(client, packagesUri, packagename, "Cast", notes);
            }

            public <T> T putAsJson(String backout, String validateComponents, String ewfromdate, String ewfromtime,
                    String ewtodate, String ewtotime, Class<T> returnType, IProgressMonitor monitor) {
                // The notes come first, and then each option whose value is non-null. For example,
                // notes ["n1"] with backout "Y" and every other option null give
                // .../Cast?notes=n1&backout=Y.
                UriBuilder uriBuilder = notes();
                query(uriBuilder, "backout", backout);
                query(uriBuilder, "validateComponents", validateComponents);
                query(uriBuilder, "ewfromdate", ewfromdate);
                query(uriBuilder, "ewfromtime", ewfromtime);
                query(uriBuilder, "ewtodate", ewtodate);
                query(uriBuilder, "ewtotime", ewtotime);
                // This overload replaces the inherited putAsJson only for callers that pass the
                // option strings; the two-argument form still sends the notes alone.
                return request(HttpMethod.PUT, uriBuilder, null, returnType, monitor);
            }
        }

        public static class PackagenameShip extends PackagenameAction {

            public PackagenameShip(Client client, URI packagesUri, String packagename) {
                // Ship always has null notes.
                super(client, packagesUri, packagename, "Ship", null);
            }

            public <T> T putAsJson(String destination, String option, String prefix, Class<T> returnType,
                    IProgressMonitor monitor) {
                // This starts from the plain URI rather than notes(); since the notes are null
                // here, the result is the same.
                UriBuilder uriBuilder = UriBuilder.fromUri(_uri);
                query(uriBuilder, "destination", destination);
                query(uriBuilder, "option", option);
                query(uriBuilder, "prefix", prefix);
                return request(HttpMethod.PUT, uriBuilder, null, returnType, monitor);
            }
        }
    }
}
