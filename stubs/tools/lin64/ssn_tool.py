#!/usr/bin/env python3
"""Stand-in for the console's command-line tools, which can't be had here.

One script for three tools, each started by the wrapper that bears its name in python/<platform>/:
release_deploy, manifest and manifest_promote; the wrapper hands the tool's name on first. It takes the flags that the agent runners pass and makes the
change through the console's REST calls (listed at the top of
stubs/console/src/main/java/com/dalmelix/stubs/console/ConsoleStandIn.java), with the stage and
client credentials read from the --console_credentials file. It prints what it did, and exits 1
with a message on refused credentials, an unknown object or a flag it does not take.
"""
import fnmatch
import json
import os
import sys
import time
import urllib.error
import urllib.parse
import urllib.request

COMMON_FLAGS = {'console_credentials', 'debug_network', 'process_default'}
FLAGS = {
    'release_deploy': {'source', 'autocreate', 'product_name', 'env_name', 'repository_name', 'product_id', 'env_id',
                       'repository_id', 'sync_directory', 'base_url', 'version', 'notes_location', 'hidden_files',
                       'executable_files', 'include', 'exclude', 'sync_attributes', 'sync_timestamps', 'pem_path'},
    'manifest': {'object', 'task', 'product_id', 'product_name', 'env_id', 'env_name', 'repository_id', 'repository_name',
                 'release_id', 'description', 'delete_protect', 'publish_location', 'source_location',
                 'update_path_count', 'optional', 'notes_location', 'launch_name', 'launch_arguments',
                 'launch_executable'},
    'manifest_promote': {'source_product_id', 'source_env_id', 'source_repository_id', 'product_id', 'env_id',
                         'repository_id', 'release_id'},
}


class ToolError(Exception):
    pass


def parse_args(tool, argv):
    opts = {}
    for arg in argv:
        key, eq, value = arg[2:].partition('=')
        if not arg.startswith('--') or key not in FLAGS[tool] | COMMON_FLAGS:
            raise ToolError('unknown argument: ' + arg)
        opts.setdefault(key, []).append(value if eq else True)
    return opts


def one(opts, key, default=None):
    values = opts.get(key)
    return values[-1] if values else default


def text(opts, key):
    """A text flag, with the EMPTY_STRING marker read as empty."""
    value = one(opts, key, '')
    return '' if value == 'EMPTY_STRING' else value


def flag(opts, key):
    return one(opts, key) == 'true'


def q(ident):
    return urllib.parse.quote(ident, safe='')


class Console:
    def __init__(self, opts):
        path = one(opts, 'console_credentials')
        if not path:
            raise ToolError('no --console_credentials file given')
        try:
            with open(path) as f:
                creds = json.load(f)['consoleCredentials']
        except (OSError, ValueError, KeyError) as e:
            raise ToolError('cannot read console credentials %s: %s' % (path, e))
        stage = creds.get('stage', '')
        if not stage.startswith(('http://', 'https://')):
            raise ToolError("no console address is known for stage '%s'" % stage)
        self.base = stage.rstrip('/')
        self.debug = 'debug_network' in opts
        self.token = None
        form = urllib.parse.urlencode({'grant_type': 'client_credentials', 'client_id': creds.get('clientId', ''),
                                       'client_secret': creds.get('clientSecret', '')})
        self.token = self.call('POST', '/oauth/token', form=form.encode())['access_token']

    def call(self, method, path, body=None, form=None):
        data = form if form is not None else None if body is None else json.dumps(body).encode()
        req = urllib.request.Request(self.base + path, data=data, method=method)
        if self.token:
            req.add_header('Authorization', 'Bearer ' + self.token)
        req.add_header('Content-Type', 'application/x-www-form-urlencoded' if form is not None else 'application/json')
        if self.debug:
            print('%s %s' % (method, path))
        try:
            with urllib.request.urlopen(req, timeout=30) as r:
                return json.load(r)
        except urllib.error.HTTPError as e:
            try:
                reason = json.load(e).get('error')
            except ValueError:
                reason = e.reason
            raise ToolError('console refused %s %s: HTTP %d %s' % (method, path, e.code, reason))
        except urllib.error.URLError as e:
            raise ToolError('console not reachable at %s: %s' % (self.base, e.reason))

    def resolve(self, parent, kind, ident, name, label):
        """The path of the object given by id, or else by name, under parent."""
        if ident:
            self.call('GET', '%s/%s/%s' % (parent, kind, q(ident)))
            return '%s/%s/%s' % (parent, kind, q(ident))
        if name:
            for obj in self.call('GET', '%s/%s' % (parent, kind))[kind]:
                if obj['name'] == name:
                    return '%s/%s/%s' % (parent, kind, q(obj['id']))
            raise ToolError('unknown %s: %s' % (label, name))
        raise ToolError('no %s given' % label)

    def product(self, opts, prefix=''):
        return self.resolve('', 'products', one(opts, prefix + 'product_id'), one(opts, prefix + 'product_name'), 'product')

    def environment(self, opts, prefix=''):
        return self.resolve(self.product(opts, prefix), 'environments', one(opts, prefix + 'env_id'),
                            one(opts, prefix + 'env_name'), 'environment')

    def repository(self, opts, prefix=''):
        return self.resolve(self.environment(opts, prefix), 'repositories', one(opts, prefix + 'repository_id'),
                            one(opts, prefix + 'repository_name'), 'repository')


def matches(rel, patterns):
    return any(fnmatch.fnmatch(rel, p) or fnmatch.fnmatch(os.path.basename(rel), p) for p in patterns)


def release_deploy(console, opts):
    if 'autocreate' in opts:
        path = ''
        for kind, key, label in (('products', 'product_name', 'product'), ('environments', 'env_name', 'environment'),
                                 ('repositories', 'repository_name', 'repository')):
            name = one(opts, key)
            if not name:
                raise ToolError('no %s name given' % label)
            found = [o for o in console.call('GET', '%s/%s' % (path, kind))[kind] if o['name'] == name]
            if found:
                obj = found[0]
            else:
                fields = {'name': name}
                if kind != 'repositories':
                    fields.update(sourceLocation=one(opts, 'sync_directory'), publishLocation=one(opts, 'base_url'))
                obj = console.call('POST', '%s/%s' % (path, kind), fields)
                print('Created %s %s (%s)' % (label, name, obj['id']))
            path = '%s/%s/%s' % (path, kind, q(obj['id']))
    else:
        path = console.repository(opts)
    source = one(opts, 'source', '.')
    if not os.path.isdir(source):
        raise ToolError('source folder not found: ' + source)
    pem = one(opts, 'pem_path')
    if pem and not os.path.isfile(pem):
        raise ToolError('certificate not found: ' + pem)
    include = [p for p in one(opts, 'include', '').split(';') if p]
    exclude = [p for p in one(opts, 'exclude', '').split(';') if p]
    files = []
    for folder, _, names in os.walk(source):
        for name in names:
            rel = os.path.relpath(os.path.join(folder, name), source).replace(os.sep, '/')
            if (not include or matches(rel, include)) and not matches(rel, exclude):
                files.append(rel)
    release = {'name': one(opts, 'version') or time.strftime('%Y%m%d%H%M%S'), 'files': sorted(files),
               'notesLocation': one(opts, 'notes_location', ''), 'hidden': opts.get('hidden_files', []),
               'executable': opts.get('executable_files', [])}
    obj = console.call('POST', path + '/releases', release)
    print('Deployed release %s (%s) with %d files' % (obj['name'], obj['id'], len(files)))


def manifest(console, opts):
    obj, task = one(opts, 'object'), one(opts, 'task')
    levels = {'product': ('', 'products', 'product', console.product),
              'env': ('env', 'environments', 'environment', console.environment),
              'repository': ('repository', 'repositories', 'repository', console.repository)}
    if obj == 'launch' and task == 'set':
        names, args, paths = (opts.get(k, []) for k in ('launch_name', 'launch_arguments', 'launch_executable'))
        if not len(names) == len(args) == len(paths):
            raise ToolError('each launch entry needs a name, arguments and an executable')
        entries = [{'name': n, 'args': a, 'path': p} for n, a, p in zip(names, args, paths)]
        env = console.call('PUT', console.environment(opts) + '/launch', {'launch': entries})
        print('Set %d launch entries on environment %s (%s)' % (len(entries), env['name'], env['id']))
        return
    if obj == 'release' and task in ('update', 'delete'):
        path = '%s/releases/%s' % (console.repository(opts), q(one(opts, 'release_id', '')))
        if task == 'delete':
            rel = console.call('DELETE', path)
        else:
            rel = console.call('PUT', path, {'notesLocation': text(opts, 'notes_location'),
                                             'deleteProtect': flag(opts, 'delete_protect')})
        print('%sd release %s (%s)' % (task.capitalize(), rel['name'], rel['id']))
        return
    if obj not in levels or task not in ('create', 'update', 'delete'):
        raise ToolError('unknown object or task: %s %s' % (obj, task))
    key, kind, label, resolve = levels[obj]
    name_key = (key or 'product') + '_name'
    fields = {'description': text(opts, 'description'), 'deleteProtect': flag(opts, 'delete_protect')}
    if obj == 'env':
        fields.update(sourceLocation=one(opts, 'source_location'), publishLocation=one(opts, 'publish_location'),
                      updatePathCount=int(one(opts, 'update_path_count', '0')))
        fields = {k: v for k, v in fields.items() if v is not None}
    if obj == 'repository':
        fields['optional'] = flag(opts, 'optional')
    if task == 'create':
        parent = {'product': lambda o: '', 'env': console.product, 'repository': console.environment}[obj](opts)
        fields['name'] = one(opts, name_key)
        if not fields['name']:
            raise ToolError('no %s name given' % label)
        result = console.call('POST', '%s/%s' % (parent, kind), fields)
    else:
        # The object itself is addressed by its id alone; the name flag is its new name.
        ident = one(opts, (key or 'product') + '_id')
        if not ident:
            raise ToolError('no %s id given' % label)
        narrowed = dict(opts)
        narrowed.pop(name_key, None)
        path = resolve(narrowed)
        if task == 'delete':
            result = console.call('DELETE', path)
        else:
            if one(opts, name_key):
                fields['name'] = one(opts, name_key)
            result = console.call('PUT', path, fields)
    print('%sd %s %s (%s)' % (task.capitalize(), label, result['name'], result['id']))


def manifest_promote(console, opts):
    source = console.repository(opts, 'source_')
    target = console.repository(opts)
    releases = console.call('GET', source + '/releases')['releases']
    wanted = one(opts, 'release_id')
    if wanted:
        releases = [r for r in releases if wanted in (r['id'], r['name'])]
        if not releases:
            raise ToolError('unknown release: ' + wanted)
    elif not releases:
        raise ToolError('the source repository has no release')
    release = releases[-1]
    ids = target.split('/')[2::2]
    copy = console.call('POST', '%s/releases/%s/copy' % (source, q(release['id'])),
                        {'productId': urllib.parse.unquote(ids[0]), 'environmentId': urllib.parse.unquote(ids[1]),
                         'repositoryId': urllib.parse.unquote(ids[2])})
    print('Promoted release %s (%s) as %s' % (release['name'], release['id'], copy['id']))


def main():
    tool = sys.argv[1] if len(sys.argv) > 1 else ''
    if tool not in FLAGS:
        print('ERROR: the first argument names the tool: release_deploy, manifest or manifest_promote', file=sys.stderr)
        return 2
    try:
        opts = parse_args(tool, sys.argv[2:])
        {'release_deploy': release_deploy, 'manifest': manifest, 'manifest_promote': manifest_promote}[tool](Console(opts), opts)
    except ToolError as e:
        print('ERROR: %s' % e, file=sys.stderr)
        return 1
    return 0


if __name__ == '__main__':
    sys.exit(main())
