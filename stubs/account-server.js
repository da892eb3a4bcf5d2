// Stand-in for the maker's account/sign-in service, which is not rebuilt here. It keeps accounts
// in memory for the life of the process and answers controller.AUser: sign-up, log-in, password
// reset request, feedback and profile saves (name, photo). JSON in and out; errors are HTTP 4xx
// with {error, description}. Only Node's built-in modules.
const http = require('http');
const crypto = require('crypto');

const PORT = parseInt(process.env.PORT || '1338', 10);

const accounts = new Map(); // email -> {userid, name, email, salt, hash, photo}
const tokens = new Map();   // usrtoken -> email
const photos = new Map();   // file name -> JPEG bytes
const resets = [];          // reset requests: {email, at}
const feedbacks = [];       // {email, name, feedback, userid, at}

class ApiError extends Error {
    constructor(status, error, description) {
        super(description);
        this.status = status;
        this.error = error;
        this.description = description;
    }
}

function hash(password, salt) {
    return crypto.scryptSync(password, salt, 32).toString('hex');
}

function str(body, key) {
    const v = body[key];
    return typeof v === 'string' ? v.trim() : '';
}

function need(body, keys) {
    for (const k of keys) {
        if (!str(body, k)) throw new ApiError(400, '1', 'Missing ' + k + '.');
    }
}

function validEmail(email) {
    return /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(email);
}

function signedIn(body) {
    const email = tokens.get(str(body, 'usrtoken'));
    if (!email) throw new ApiError(401, '5', 'Please log in again.');
    return accounts.get(email);
}

// The profile in the keys AccountPreference.save reads. photo and icon are addresses without the
// scheme: the app puts "http://" in front of them.
function profile(account, host, token) {
    const out = {userid: account.userid, name: account.name, email: account.email, photo: '', icon: ''};
    if (account.photo) out.photo = out.icon = host + '/photos/' + account.photo;
    if (token) out.usrtoken = token;
    return out;
}

function newToken(email) {
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, email);
    return token;
}

const routes = {
    'POST /register': (body, host) => {
        need(body, ['email', 'password', 'name']);
        const email = str(body, 'email').toLowerCase();
        if (!validEmail(email)) throw new ApiError(400, '1', 'Please enter a valid email address.');
        if (body.password.length < 8) throw new ApiError(400, '1', 'The password must be at least 8 characters long.');
        if (accounts.has(email)) throw new ApiError(409, '3', 'This email is already registered.');
        const salt = crypto.randomBytes(16).toString('hex');
        const account = {userid: crypto.randomUUID(), name: str(body, 'name'), email, salt,
            hash: hash(body.password, salt), photo: ''};
        accounts.set(email, account);
        return profile(account, host, newToken(email));
    },
    'POST /login': (body, host) => {
        need(body, ['email', 'password']);
        const account = accounts.get(str(body, 'email').toLowerCase());
        if (!account) throw new ApiError(404, '2', 'No account is registered with this email.');
        const given = Buffer.from(hash(body.password, account.salt), 'hex');
        if (!crypto.timingSafeEqual(given, Buffer.from(account.hash, 'hex')))
            throw new ApiError(401, '4', 'The password is incorrect.');
        return profile(account, host, newToken(account.email));
    },
    'POST /forgot_password': (body) => {
        need(body, ['email']);
        const email = str(body, 'email').toLowerCase();
        if (!accounts.has(email)) throw new ApiError(404, '2', 'No account is registered with this email.');
        resets.push({email, at: new Date().toISOString()});
        return {};
    },
    'POST /feedback': (body) => {
        const account = signedIn(body);
        need(body, ['email', 'name', 'feedback']);
        feedbacks.push({email: str(body, 'email'), name: str(body, 'name'), feedback: str(body, 'feedback'),
            userid: account.userid, at: new Date().toISOString()});
        return {};
    },
    'POST /profile': (body, host) => {
        const account = signedIn(body);
        need(body, ['name']);
        if (body.photo !== undefined) {
            const jpeg = Buffer.from(str(body, 'photo'), 'base64');
            if (jpeg.length < 4 || jpeg[0] !== 0xff || jpeg[1] !== 0xd8)
                throw new ApiError(400, '1', 'The photo is not a JPEG image.');
            if (account.photo) photos.delete(account.photo);
            account.photo = account.userid + '-' + crypto.randomBytes(4).toString('hex') + '.jpg';
            photos.set(account.photo, jpeg);
        }
        account.name = str(body, 'name');
        return profile(account, host);
    },
};

function send(res, status, type, data) {
    res.writeHead(status, {'Content-Type': type, 'Content-Length': data.length});
    res.end(data);
}

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
        const path = req.url.split('?')[0];
        if (req.method === 'GET' && path.startsWith('/photos/')) {
            const jpeg = photos.get(decodeURIComponent(path.substring('/photos/'.length)));
            if (jpeg) return send(res, 200, 'image/jpeg', jpeg);
        }
        let status = 200, out;
        try {
            const route = routes[req.method + ' ' + path];
            if (!route) throw new ApiError(404, '404', 'Not found: ' + req.method + ' ' + path);
            let body;
            try {
                body = chunks.length ? JSON.parse(Buffer.concat(chunks).toString('utf8')) : {};
            } catch (e) {
                throw new ApiError(400, '1', 'The request is not JSON.');
            }
            if (body === null || typeof body !== 'object') throw new ApiError(400, '1', 'The request is not a JSON object.');
            out = route(body, req.headers.host || '127.0.0.1:' + PORT);
        } catch (e) {
            if (!(e instanceof ApiError)) console.error(e);
            status = e.status || 500;
            out = {error: e.error || '500', description: e.description || 'Server error.'};
        }
        console.log(new Date().toISOString(), req.method, path, status);
        send(res, status, 'application/json; charset=utf-8', Buffer.from(JSON.stringify(out)));
    });
});

server.listen(PORT, '127.0.0.1', () => console.log('account server on 127.0.0.1:' + PORT));
