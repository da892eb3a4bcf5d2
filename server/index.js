// Parse Server for the brew guide app, on PostgreSQL. The app's settings resource
// (src/main/res/values/settings.xml) holds the same application id, client key and URL.
// Parse Server's file logs go outside the work tree; its logger reads this when it is loaded.
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || '/tmp/parse-server-logs';
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const PORT = parseInt(process.env.PORT || '1337', 10);
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse';

const string = { type: 'String' };
const number = { type: 'Number' };
const file = { type: 'File' };
// Anyone with the client key may read; only the master key may write, except where noted.
const everyone = { '*': true };
const readOnly = { find: everyone, count: everyone, get: everyone, create: {}, update: {}, delete: {}, addField: {} };

// On PostgreSQL a query or a removal naming a column the class lacks fails, so every column the
// app writes or reads is declared up front.
const definitions = [
    {
        // Brew.createParse writes these and Brew(ParseObject) reads them.
        className: 'Brewguide',
        fields: {
            uuid: string,
            userID: string,
            coffeeName: string,
            roastery: string,
            origin: string,
            roastLevel: string,
            roastWebsite: string,
            brewer: string,
            grinder: string,
            grinder1: string,
            grinder2: string,
            coffeeWeightGram: number,
            waterWeightGram: number,
            temperature: number,
            servings: number,
            servingsPeople: number,
            servingsWeightGram: number,
            recommended: number,
            brewStepsJson: string,
            wordsFromRoastery: string,
            photo1: file,
            photo2: file,
            photo3: file,
            qrCode: file,
            isPublic: { type: 'Boolean' },
            isTest: { type: 'Boolean' },
            isDeleted: { type: 'Boolean', defaultValue: false },
        },
        // The app saves brews and deletes one by setting isDeleted, never by destroying it.
        classLevelPermissions: { ...readOnly, create: everyone, update: everyone },
    },
    {
        // The brew-guide creators: BrewguideUser(ParseObject) and LogInFragment read them.
        className: 'BrewguideUser',
        fields: {
            userId: string,
        },
        classLevelPermissions: readOnly,
    },
    {
        // Tutorial videos: Video(ParseObject) reads them, TutorialVideoActivity orders by "order".
        className: 'Tutorial',
        fields: {
            order: number,
            title: string,
            subtitle: string,
            category: string,
            contentType: string,
            url: string,
            thumbnail: string,
            duration: string,
        },
        classLevelPermissions: readOnly,
    },
];

(async () => {
    process.chdir(__dirname);
    const server = new ParseServer({
        databaseURI: DATABASE_URI,
        appId: 'brewguide',
        clientKey: 'clientkey',
        masterKey: 'masterkey',
        serverURL: 'http://127.0.0.1:' + PORT + '/parse',
        filesAdapter: new FSFilesAdapter(), // writes under server/files (relative to the working directory)
        fileUpload: { enableForPublic: true, enableForAnonymousUser: true },
        allowClientClassCreation: true,
        schema: { definitions },
    });
    await server.start();
    const app = express();
    app.use('/parse', server.app);
    app.listen(PORT, '127.0.0.1', () => console.log('parse-server on 127.0.0.1:' + PORT + '/parse'));
})();
